/*
 * Keeps its own copy of the contact list and shows each contact as a checkable row. The checked
 * state is read from and written to the Contact objects themselves, so selections made here are
 * visible to anything else holding those objects.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Contacts to choose from, each checked while selected.
 */
public class ShareContactsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Contact> contacts = new ArrayList<Contact>();

    public ShareContactsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setContacts(List<Contact> newContacts) {
        // The list is copied, so later changes to the caller's list are not seen; null just
        // empties it.
        contacts.clear();
        if (newContacts != null) {
            contacts.addAll(newContacts);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        setContacts(null);
    }

    public Contact getContact(int position) {
        return contacts.get(position);
    }

    public List<Contact> getSelectedContacts() {
        // A new list on each call, in display order.
        List<Contact> selected = new ArrayList<Contact>();
        for (Contact contact : contacts) {
            if (contact.isSelected()) {
                selected.add(contact);
            }
        }
        return selected;
    }

    /**
     * Selects every contact, or none when all are selected already.
     */
    public void toggleSelectAll() {
        // For example, with 3 contacts and 2 selected, all 3 become selected; with all 3 selected,
        // all are cleared. An empty list changes nothing.
        boolean select = getSelectedContacts().size() < contacts.size();
        for (Contact contact : contacts) {
            contact.setSelected(select);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The framework's multiple-choice layout has a CheckedTextView as its root, which is what
        // makes this cast hold.
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        Contact contact = contacts.get(position);
        // An empty name shows the address alone; otherwise the row reads name followed by the
        // address in angle brackets.
        view.setText(TextUtils.isEmpty(contact.getName()) ? contact.getEmail() : contact.getName() + " <" + contact.getEmail() + ">");
        view.setChecked(contact.isSelected());
        return view;
    }
}
