/*
 * Applies per-folder message and unread counts to stored folders and recalculates the account's
 * total unread count. Subclasses work out the counts from the mails table in computeCounts.
 * request then adds those counts to the matching folder rows of the current account and sums the
 * unread counts of all that account's folders into the stored total. The counter map is also
 * returned in the response.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public abstract class FolderUnreadCountCommand<P extends MailboxContextHolder> extends
        DatabaseCommand<P, MailMessage, Integer> {

    /**
     * Folder rows are edited through this DAO, while the DAO from getDao is used only to read
     * mails.
     */
    private final Dao<MailBoxFolder, Integer> foldersDao;
    private final Context context;

    protected FolderUnreadCountCommand(Context context, P params) {
        super(context, params);
        foldersDao = MailContentProvider.getFoldersDao(context);
        this.context = context;
    }

    @Override
    public Dao<MailMessage, Integer> getDao(Context context) {
        return MailContentProvider.getMailsDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> unreadCountResponse;
        try {
            // The order matters: folder rows must be updated before the total is recalculated,
            // otherwise the total would miss this run's counts.
            FolderUnreadCounters folderUnreadCounters = computeCounts(dao);
            updateFolderCounts(folderUnreadCounters);
            updateUnreadCount();
            unreadCountResponse = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(folderUnreadCounters.getCounters());
        } catch (SQLException e) {
            e.printStackTrace();
            unreadCountResponse = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(e);
        }
        return unreadCountResponse;
    }

    private void updateUnreadCount() {
        try {
            QueryBuilder<MailBoxFolder, Integer> foldersQB = foldersDao.queryBuilder();
            Where<MailBoxFolder, Integer> where = foldersQB.where();
            where.eq("account", getParams().getMailboxContext().getProfile().getLogin());
            // The total is recalculated from every folder of the account, not only the folders
            // changed in this run.
            int total = CommonDataManager.getTotalUnreadCount(foldersQB.query());
            CommonDataManager.setUnreadCount(context, getParams().getMailboxContext().getProfile().getLogin(), total);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void updateFolderCounts(FolderUnreadCounters folderUnreadCounters) throws SQLException {
        // The folder ids are the keys of the counter map; casting to Object[] makes the in clause
        // receive each id as its own value.
        Long[] ids = folderUnreadCounters.getCounters().keySet().toArray(new Long[0]);
        QueryBuilder<MailBoxFolder, Integer> foldersQB = foldersDao.queryBuilder();
        Where<MailBoxFolder, Integer> where = foldersQB.where();
        where.in("_id", (Object[]) ids).and().eq("account", getParams().getMailboxContext().getProfile().getLogin());
        List<MailBoxFolder> folders = foldersQB.query();
        // Counts are added to the stored values rather than replacing them; for example, a folder
        // with 3 unread and a counter of 2 ends with 5.
        for (MailBoxFolder folder : folders) {
            int messageCount = folder.getMessagesCount();
            folder.setMessagesCount(messageCount
                    + ((MessageCounts) folderUnreadCounters.getCounters().get(folder.getId())).getMessagesCount());
            int unreadMessagesCount = folder.getUnreadMessagesCount();
            folder.setUnreadCount(unreadMessagesCount
                    + ((MessageCounts) folderUnreadCounters.getCounters().get(folder.getId())).getUnreadCount());
            foldersDao.update(folder);
        }
    }

    /**
     * Returns counts keyed by folder id; they are applied as increments, so a subclass may return
     * negative values to lower counts.
     */
    protected abstract FolderUnreadCounters computeCounts(Dao<MailMessage, Integer> dao) throws SQLException;
}
