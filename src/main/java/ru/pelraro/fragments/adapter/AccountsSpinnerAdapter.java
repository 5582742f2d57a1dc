/*
 * Lists a snapshot of the application's accounts by login, taken at construction. Two positions
 * shape the list: selectedPosition marks which drop-down row is checked, and checkedPosition, when
 * set, disables every other row. Both setters call notifyDataSetChanged so open views redraw.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The accounts a mail can be sent from, for the action bar's list. The selected one (the sender)
 * is checked in the list; while one is fixed by setCheckedPosition the others cannot be chosen.
 */
public class AccountsSpinnerAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<MailboxProfile> accounts;
    /**
     * -1 means none, so no drop-down row is checked.
     */
    private int selectedPosition = -1;
    private int checkedPosition = -1;

    public AccountsSpinnerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // A copy: the screen tells a change in the number of accounts by comparing with it.
        accounts = new ArrayList<MailboxProfile>(((MailApplication) context.getApplicationContext()).getDataManager().getAccounts());
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id stays stable only as long as the snapshot does.
        return position;
    }

    /**
     * The position of the account with this login, or -1.
     */
    public int findPositionByLogin(String login) {
        for (int i = 0; i < accounts.size(); i++) {
            // equals is case-sensitive, so logins that differ in case do not match, and a null
            // argument gives -1.
            if (accounts.get(i).getLogin().equals(login)) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Fixes the sender to this account; -1 lets any be chosen.
     */
    public void setCheckedPosition(int position) {
        checkedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Once an account is fixed, the list reports that some rows are disabled and asks
        // isEnabled for each row.
        return checkedPosition < 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // With checkedPosition 1 and three accounts, only row 1 is enabled; with -1, all rows are.
        return checkedPosition < 0 || position == checkedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the given view, assuming it came from this same layout.
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_spinner_item, parent, false));
        view.setText(accounts.get(position).getLogin());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        view.setText(accounts.get(position).getLogin());
        // The check follows selectedPosition rather than the spinner's own selection, so it
        // changes only through setSelectedPosition.
        view.setChecked(position == selectedPosition);
        // Disabled rows are drawn greyed as well as refusing clicks.
        view.setEnabled(isEnabled(position));
        return view;
    }
}
