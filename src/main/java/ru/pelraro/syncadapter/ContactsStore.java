/*
 * Replaces one account's rows in the app's contact table: sync() deletes every row whose account
 * column matches, then inserts one row per given contact with account, email and name.
 */
package ru.pelraro.syncadapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * The app's address book of one account: sync() puts the given contacts in place of the stored
 * ones.
 */
public class ContactsStore {

    private final Context context;
    private final String account;
    private final List<Contact> contacts;

    public ContactsStore(Context context, String account, List<Contact> contacts) {
        this.context = context;
        this.account = account;
        this.contacts = contacts;
    }

    public void sync() {
        ContentResolver resolver = context.getContentResolver();
        // The delete runs before the inserts, so rows from earlier runs never mix with the new
        // ones; an empty list leaves the account with no rows.
        resolver.delete(Contact.CONTENT_URI, "account = ?", new String[] {account});
        for (Contact contact : contacts) {
            ContentValues values = new ContentValues();
            values.put("account", account);
            values.put("email", contact.getEmail());
            values.put("name", contact.getName());
            // Each insert is a separate call, and contacts repeated in the list become repeated
            // rows.
            resolver.insert(Contact.CONTENT_URI, values);
        }
    }
}
