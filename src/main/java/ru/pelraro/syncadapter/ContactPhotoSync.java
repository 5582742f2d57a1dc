/*
 * Rewrites the account's raw contacts in the platform contacts provider. sync() first deletes
 * every raw contact of the account in a batch of its own. It then fetches each contact's avatar
 * over HTTP and, when one arrives, applies a four-operation batch inserting the raw contact and
 * its email, name and photo rows. apply() clears the shared operation list after every attempt, so
 * each batch starts empty; a failed delete stops the sync before any insert.
 */
package ru.pelraro.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.my.mail.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.PreferenceHostProvider;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.log.Log;

/**
 * Puts the mail avatars of the account's contacts into the phone's address book: each contact
 * with an avatar becomes a raw contact of the account (address, name and photo), which the phone
 * joins with its own contact of that address. The ones written by the last sync are replaced.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "ContactPhotoSync")
public class ContactPhotoSync {

    private static final Log log = Log.getLog(ContactPhotoSync.class);

    private final Context context;
    private final Account account;
    private final List<Contact> contacts;

    public ContactPhotoSync(Context context, Account account, List<Contact> contacts) {
        this.context = context;
        this.account = account;
        this.contacts = contacts;
    }

    public void sync() {
        // The caller-is-syncadapter flag makes deletes remove rows outright instead of only
        // marking them deleted.
        Uri rawContacts = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Matches on both account name and type, which covers every raw contact written by earlier
        // runs for this account.
        operations.add(ContentProviderOperation.newDelete(rawContacts)
                .withSelection(RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?",
                        new String[] {account.name, account.type}).build());
        // If the delete failed, the old rows would still be there and the inserts would duplicate
        // them, so the sync stops.
        if (!apply(operations)) {
            return;
        }
        for (Contact contact : contacts) {
            // One blocking HTTP request per contact, on the calling thread; a contact without an
            // avatar gets no raw contact at all.
            byte[] photo = loadAvatar(contact.getEmail());
            if (photo == null) {
                continue;
            }
            // This is the index of the raw-contact insert in the batch; the three data rows refer
            // back to it for the id it receives. Because apply cleared the list, raw is 0 every
            // time.
            int raw = operations.size();
            operations.add(ContentProviderOperation.newInsert(rawContacts)
                    .withValue(RawContacts.ACCOUNT_NAME, account.name).withValue(RawContacts.ACCOUNT_TYPE, account.type).build());
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, raw)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, contact.getEmail()).build());
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, raw)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, contact.getName()).build());
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, raw)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
            // Each contact is its own batch, so a failure loses only that contact; the result is
            // not checked here.
            apply(operations);
        }
    }

    /**
     * Returns whether the batch went through; failures are logged, not thrown. The finally clause
     * empties the list on both paths, which the back-reference index in sync() relies on.
     */
    private boolean apply(ArrayList<ContentProviderOperation> operations) {
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            return true;
        } catch (RemoteException | OperationApplicationException e) {
            log.warn("contact photos not stored: " + e);
            return false;
        } finally {
            operations.clear();
        }
    }

    /**
     * The address's avatar from the mail API, or null when it has none.
     */
    private byte[] loadAvatar(String email) {
        // The address is PreferenceHostProvider's base URI plus api/v1/user/avatar, with the email
        // added as an encoded query parameter.
        Uri uri = new PreferenceHostProvider(context, "new_mail_api", R.string.new_mail_api_default_scheme, R.string.new_mail_api_default_host)
                .buildBaseUri().appendEncodedPath("api/v1/user/avatar").appendQueryParameter("email", email).build();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            try {
                // Any status other than 200 counts as no avatar.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the body in 8 KiB chunks until read stops returning bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return out.toByteArray();
            } finally {
                // Disconnect runs whether the body was read or the status rejected it.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Network failures are logged at info level and treated the same as a missing avatar.
            log.info("no avatar of " + email, e);
            return null;
        }
    }
}
