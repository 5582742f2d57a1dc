/*
 * Syncs the account's folder list: it first loads the folders already stored for the account and
 * asks the server only when that load yields nothing. A successful server reply is then written to
 * the folders table through a queued update command tagged with the profile login. Each step is
 * added from the execution hook, so the commands run in the order load, request, update.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.FoldersRequestCommand;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class FolderSyncCommand extends CompositeCommand {

    private final Dao<MailBoxFolder, Integer> foldersDao;
    private final AsyncDbHandler dbHandler;

    public FolderSyncCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        foldersDao = MailContentProvider.getFoldersDao(context);
        dbHandler = new AsyncDbHandler();
        addCommand(new LoadAccountFoldersCommand(context, new MailboxContextHolder(mailboxContext)));
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof LoadAccountFoldersCommand) {
            // A null result and an empty folder set both count as no local folders; when folders
            // exist, no request is queued and the sync ends here.
            if (result == null || ((LoadAccountFoldersCommand.AccountFoldersResult)result).isEmpty()) {
                addCommand(new FoldersRequestCommand(mContext, new MailboxContextHolder(getMailboxContext())));
            }
        } else if (cmd instanceof FoldersRequestCommand && ServerCommandBase.statusOK(result)) {
            FoldersRequestCommand.Result data = (FoldersRequestCommand.Result) ((FoldersRequestCommand)cmd).getOkData((CommandResult.FilterResponse) result);
            // The folder list is copied into a new list before being handed to the update
            // parameters.
            addCommand(new UpdateFoldersCommand(foldersDao,
                    new UpdateEntitiesCommand.EntitiesParams<MailBoxFolder>(new ArrayList<MailBoxFolder>(data.getFolders()), getMailboxContext().getProfile().getLogin())));
        }
        return result;
    }
}
