/*
 * Queries the Android contacts email data for exact addresses and wraps each matching row as a
 * Contact.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's own address book.
 */
public class SystemContactsProviderHelper {

    /**
     * The phone contacts that have one of the given addresses, one Contact per matching address
     * row, without an account.
     */
    public static List<Contact> matchEmails(Context context, String[] emails) {
        List<Contact> contacts = new ArrayList<Contact>();
        // Returns early with no query, because an IN list with no placeholders is not valid SQL.
        if (emails.length == 0) {
            return contacts;
        }
        // One placeholder per address, for example three addresses give "IN (?,?,?)". The
        // addresses are bound as selection arguments, not pasted into the SQL.
        StringBuilder selection = new StringBuilder(ContactsContract.CommonDataKinds.Email.ADDRESS + " IN (");
        for (int i = 0; i < emails.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        selection.append(")");
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.Contacts.DISPLAY_NAME},
                selection.toString(), emails, null);
        // The resolver may return null; the list then stays empty.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column indexes follow the projection: 0 is the address and 1 the display
                    // name.
                    contacts.add(new Contact(null, cursor.getString(0), cursor.getString(1)));
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading throws.
                cursor.close();
            }
        }
        return contacts;
    }
}
