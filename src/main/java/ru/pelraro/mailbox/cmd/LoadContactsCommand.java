/*
 * Lets the base ServerCommand parse the reply, then syncs its contacts into ContactsStore under
 * the account's login and returns the parsed result unchanged.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.syncadapter.ContactsStore;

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
        // The sync runs on the command's thread before the result is returned, so callers get the
        // result only after the contacts are stored.
        new ContactsStore(mContext, getMailboxContext().getProfile().getLogin(), result.getContacts()).sync();
        return result;
    }
}
