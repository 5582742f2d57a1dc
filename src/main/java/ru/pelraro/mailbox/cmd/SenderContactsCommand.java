/*
 * Finds which senders of a set of mails are known contacts. Mails are looked up by _id using the
 * values in the parameters, and their from-addresses are collected. Those addresses are matched
 * first against the app's contact provider, then any left over are matched against the system
 * contacts. The union of both matches is returned in a CommonResponse, and an
 * IllegalStateException becomes an error response instead.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class SenderContactsCommand extends DatabaseCommand<SenderContactsCommand.SenderParams, MailMessage, Integer> {

    private Context context;

    public SenderContactsCommand(Context context, SenderParams params) {
        super(context, params);
        this.context = context;
    }

    @Override
    public Dao<MailMessage, Integer> getDao(Context context) {
        return MailContentProvider.getMailsDao(context);
    }

    /**
     * Collects the email of each system contact the helper matches for the given addresses.
     */
    private Set<String> matchSystemContacts(Set<String> emails) {
        List<Contact> systemContacts = SystemContactsProviderHelper.matchEmails(context, emails.toArray(new String[]{}));
        Set<String> foundEmails = new HashSet<String>();
        for (Contact systemContact : systemContacts) {
            foundEmails.add(systemContact.getEmail());
        }
        return foundEmails;
    }

    protected Set<String> queryKnownEmails(Set<String> emails) {
        // Builds one ? placeholder per address. For three addresses the loop makes email IN ( ? ,?
        // ,? , then the trailing comma is deleted and  ) appended, giving email IN ( ? ,? ,?  ).
        // The selection arguments come from the same set, so their count matches the placeholders.
        StringBuilder emailListBuilder = new StringBuilder("email IN ( ");
        for (String email : emails) {
            emailListBuilder.append("? ,");
        }
        emailListBuilder.deleteCharAt(emailListBuilder.length() - 1);
        emailListBuilder.append(" )");
        Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, new String[]{"_id", "email"}, emailListBuilder.toString(), emails.toArray(new String[]{}), null);
        Set<String> foundEmails = new HashSet<String>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Only the email column is read, and the set removes duplicates across rows.
                foundEmails.add(cursor.getString(cursor.getColumnIndex("email")));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return foundEmails;
    }

    protected Set<String> collectSenderAddresses(Dao<MailMessage, Integer> dao) throws SQLException {
        HashSet<String> senders = new HashSet<String>();
        // The values in emails are matched against the _id column, and the HashSet keeps each
        // from-address once however many mails share it.
        for (MailMessage mail : dao.queryBuilder().where().in("_id", getParams().emails).query()) {
            senders.add(mail.getFromAddress());
        }
        return senders;
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response;
        try {
            Set<String> mails = collectSenderAddresses(dao);
            Set<String> contacts = new HashSet<String>(queryKnownEmails(mails));
            // Addresses already found in the app's contacts are removed, so only the rest go to
            // the system contacts lookup; that lookup is skipped when none remain.
            mails.removeAll(contacts);
            if (!mails.isEmpty()) {
                contacts.addAll(matchSystemContacts(mails));
            }
            response = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(contacts);
        } catch (IllegalStateException e) {
            response = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(e);
        }
        return response;
    }

    public static class SenderParams {
        /**
         * The array is stored as passed, and equality and hashing compare its contents rather than
         * its identity.
         */
        private String[] emails;

        public SenderParams(String... emails) {
            this.emails = emails;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SenderParams that = (SenderParams) o;

            if (!Arrays.equals(emails, that.emails)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return emails != null ? Arrays.hashCode(emails) : 0;
        }
    }
}
