/*
 * Queues the server ClearFolder first and the local RemoveFolderMails second, so stored mail is
 * dropped only after the server has emptied the folder. As a CommandGroup of RemoveFolderMails,
 * the group's result on success is the local step's result. On a server failure, onExecuteCommand
 * clears the queue and puts the ClearFolder result in its place.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.ClearFolder;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Empties one folder of the account: the server removes its mail, then its stored messages go and
 * its counts drop to 0. When the server refuses, nothing is removed here and its refusal is the
 * result.
 */
public class CleanFolderCommand extends CommandGroup<CleanFolderCommand.RemoveFolderMails> {

    public CleanFolderCommand(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, mailboxContext);
        addCommand(new ClearFolder(context, new DeleteFolder.Params(mailboxContext, folderId)));
        addCommand(new RemoveFolderMails(context, new MailboxContextHolder(mailboxContext), folderId));
    }

    @Override
    protected <R> R onExecuteCommand(MailCommand<?, R> command) {
        R result = super.onExecuteCommand(command);
        // Only the server step is checked. The local step's result becomes the group's through
        // CommandGroup, whatever its status.
        if (command instanceof ClearFolder && !ServerCommandBase.statusOK(result)) {
            removeAllCommands();
            setResult(result);
        }
        return result;
    }

    /**
     * Removes the folder's stored messages and takes the folder's counts off it and the account's
     * unread count.
     */
    public static class RemoveFolderMails extends FolderUnreadCountCommand<MailboxContextHolder> {

        private final Dao<MailBoxFolder, Integer> mFoldersDao;
        private final long mFolderId;

        public RemoveFolderMails(Context context, MailboxContextHolder params, long folderId) {
            super(context, params);
            mFoldersDao = MailContentProvider.getFoldersDao(context);
            mFolderId = folderId;
        }

        /**
         * Returns the folder row's stored totals as negative deltas. Example: a folder row with 12
         * messages, 3 of them unread, gives count -12 and unread -3 for that folder id.
         */
        @Override
        protected FolderUnreadCounters computeCounts(Dao<MailMessage, Integer> dao) throws SQLException {
            String login = getParams().getMailboxContext().getProfile().getLogin();
            FolderUnreadCounters counters = new FolderUnreadCounters();
            MailBoxFolder folder = mFoldersDao.queryBuilder().where().eq("_id", new SelectArg(mFolderId))
                    .and().eq("account", new SelectArg(login)).queryForFirst();
            // With no folder row for this account the counters stay empty, yet the messages are
            // still deleted below.
            if (folder != null) {
                counters.addCount(mFolderId, -folder.getMessagesCount());
                counters.addUnread(mFolderId, -folder.getUnreadMessagesCount());
            }
            DeleteBuilder<MailMessage, Integer> builder = dao.deleteBuilder();
            // Both the folder and the account must match, so another account's mail in a folder
            // with the same id keeps its rows.
            builder.where().eq("mFolder", new SelectArg(mFolderId)).and().eq("account", new SelectArg(login));
            builder.delete();
            return counters;
        }
    }
}
