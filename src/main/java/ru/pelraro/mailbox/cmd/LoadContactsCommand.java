package ru.pelraro.mailbox.cmd;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * The address-book request of a mailbox sync: the account's stored contacts are replaced by the
 * server's. With notifyAuthFailure a refused session marks the account unauthorized.
 */
public class LoadContactsCommand extends ServerCommand {

    public LoadContactsCommand(Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super(context, new MailboxContextHolder(mailboxContext));
        setNotifyAuthFailure(notifyAuthFailure);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        Result result = super.onPostExecuteRequest(response);
        String account = getMailboxContext().getProfile().getLogin();
        ContentResolver resolver = mContext.getContentResolver();
        resolver.delete(Contact.CONTENT_URI, "account = ?", new String[] {account});
        for (Contact contact : result.getContacts()) {
            ContentValues values = new ContentValues();
            values.put("account", account);
            values.put("email", contact.getEmail());
            values.put("name", contact.getName());
            resolver.insert(Contact.CONTENT_URI, values);
        }
        return result;
    }
}
