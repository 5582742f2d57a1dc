/*
 * Runs the folder request for one mailbox context, then writes the parsed folders through
 * UpdateFoldersCommand into the folders table under the profile's login before returning. A failed
 * write makes the whole command fail, so a returned result always means the folders were saved.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.UpdateEntitiesCommand;
import ru.pelraro.mailbox.cmd.UpdateFoldersCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The folder request of a mailbox sync: the account's stored folders are replaced by the
 * server's. With notifyAuthFailure a refused session marks the account unauthorized.
 */
public class LoadFoldersCommand extends FoldersRequestCommand {

    public LoadFoldersCommand(Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super(context, new MailboxContextHolder(mailboxContext));
        // Decides whether a refused session is reported as an auth failure for the account; sync
        // callers pass false to keep quiet.
        setNotifyAuthFailure(notifyAuthFailure);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        Result result = super.onPostExecuteRequest(response);
        CommandResult<?> stored = new UpdateFoldersCommand(MailContentProvider.getFoldersDao(mContext),
                new UpdateEntitiesCommand.EntitiesParams<>(result.getFolders(), getMailboxContext().getProfile().getLogin())).execute();
        if (!statusOK(stored)) {
            // The failed store's data is used as the cause and is cast to Throwable; the folders
            // are not returned, so callers never get an unsaved list.
            throw new PostExecuteException((Throwable) stored.getData());
        }
        return result;
    }
}
