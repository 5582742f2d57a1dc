/*
 * Keeps a list of given addresses without duplicates. On each filtering pass it matches the typed
 * text against that list and then against the contacts provider, and publishes the merged list as
 * the dropdown's rows. Filtering runs off the main thread while addresses may be added from it, so
 * the given list is only read or changed under the adapter's lock. Both the row text and the text
 * written into the field come from ContactItem.toString().
 */
package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.email.ContactItem;
import ru.pelraro.util.email.EmailAddressParser;

/**
 * Address suggestions for what is typed: the stored contacts of the accounts (Contact.CONTENT_URI)
 * and the addresses this screen was given, whose name or address holds the text. A pick is
 * written back as "Name" &lt;email&gt;.
 */
public class AddressbookAutoCompleteAdapter extends BaseAdapter implements Filterable {

    /**
     * The provider loop stops once the list holds 20 items, given matches included; given matches
     * themselves are never cut, so the list can grow past this.
     */
    private static final int LIMIT = 20;

    private final Context context;
    private final List<ContactItem> given = new ArrayList<ContactItem>();
    /**
     * Replaced as a whole by publishResults on the main thread; the adapter getters read only this
     * list.
     */
    private List<ContactItem> suggestions = new ArrayList<ContactItem>();

    public AddressbookAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    /**
     * Offers one more address.
     */
    public void addEmail(String email) {
        add(new ContactItem("", email, ""));
    }

    /**
     * Offers the addresses of a list such as "A &lt;a@b.c&gt;, d@e.f"; null offers nothing.
     */
    public void addAddress(String addresses) {
        if (addresses != null) {
            for (ContactItem item : EmailAddressParser.parse(addresses)) {
                add(item);
            }
        }
    }

    private synchronized void add(ContactItem item) {
        for (ContactItem known : given) {
            if (known.getEmail().equalsIgnoreCase(item.getEmail())) {
                return;
            }
        }
        given.add(item);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        view.setText(suggestions.get(position).toString());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Empty text clears the dropdown without a query; otherwise the surrounding spaces
                // are trimmed.
                List<ContactItem> found = TextUtils.isEmpty(constraint) ? new ArrayList<ContactItem>()
                        : find(constraint.toString().trim());
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                suggestions = (List<ContactItem>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return resultValue.toString();
            }
        };
    }

    private List<ContactItem> find(String text) {
        List<ContactItem> found = new ArrayList<ContactItem>();
        // Given items match on address or name, ignoring case, in the order they were added.
        String lower = text.toLowerCase();
        synchronized (this) {
            for (ContactItem item : given) {
                if (item.getEmail().toLowerCase().contains(lower) || item.getName().toLowerCase().contains(lower)) {
                    found.add(item);
                }
            }
        }
        // Percent and underscore are stripped so typed text cannot act as LIKE wildcards: "a_b"
        // becomes "%ab%", which matches anything containing "ab".
        String like = "%" + text.replace("%", "").replace("_", "") + "%";
        Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, new String[] {"name", "email"},
                "email LIKE ? OR name LIKE ?", new String[] {like, like}, "name");
        if (cursor != null) {
            try {
                while (cursor.moveToNext() && found.size() < LIMIT) {
                    // A provider address already in the list, in any case, is skipped, so a given
                    // address wins over its stored contact.
                    if (!contains(found, cursor.getString(1))) {
                        found.add(new ContactItem(cursor.getString(0), cursor.getString(1), ""));
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a row throws.
                cursor.close();
            }
        }
        return found;
    }

    private static boolean contains(List<ContactItem> items, String email) {
        for (ContactItem item : items) {
            if (item.getEmail().equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }
}
