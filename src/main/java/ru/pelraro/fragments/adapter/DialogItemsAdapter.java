/*
 * Shows DialogAction entries as rows of a dialog list, one add_attach_action row per item, filling
 * the title, an optional icon and the view tag from the action at that position. The adapter keeps
 * the caller's list itself rather than a copy, so getCount and getView always read its current
 * contents.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ctrl.dialogs.ActionsDialog.DialogAction;

public class DialogItemsAdapter<T extends DialogAction> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<T> items;

    public DialogItemsAdapter(Context context, List<T> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public T getItemAt(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so ids follow positions rather than the actions
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a fresh row is inflated, with no parent passed.
        View view = convertView;
        if (view == null) {
            view = getInflater().inflate(R.layout.add_attach_action, null);
        }
        TextView actionTitle = (TextView) view.findViewById(R.id.add_attach_action);
        ImageView actionIcon = (ImageView) view.findViewById(R.id.add_attach_icon);
        DialogAction action = items.get(position);
        actionTitle.setText(action.getTitle(getInflater().getContext()));
        // An icon resource of zero or below means no icon, so the image view is hidden instead of
        // keeping the image of the row it was recycled from.
        if (action.getIconRes() > 0) {
            actionIcon.setVisibility(View.VISIBLE);
            actionIcon.setImageResource(action.getIconRes());
        } else {
            actionIcon.setVisibility(View.GONE);
        }
        // getTag is called with the inflater's context; a null tag leaves the view's current tag
        // in place.
        if (action.getTag(getInflater().getContext()) != null) {
            view.setTag(action.getTag(getInflater().getContext()));
        }
        return view;
    }

}
