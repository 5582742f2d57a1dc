/*
 * Loads every stored folder for the account whose login belongs to the profile in the given
 * mailbox context. The query runs through AsyncDbHandler, and the command waits for it on the
 * database pool. The list comes back wrapped in AccountFoldersResult, or the result is null when
 * the query is interrupted or fails.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
class LoadAccountFoldersCommand extends MailCommand<MailboxContextHolder, LoadAccountFoldersCommand.AccountFoldersResult> {
    private final Dao<MailBoxFolder, Integer> foldersDao;
    private final AsyncDbHandler dbHandler;

    @Override
    protected AccountFoldersResult onExecute() {
        return loadFolders();
    }

    public LoadAccountFoldersCommand(Context context, MailboxContextHolder contextHolder) {
        super(contextHolder);
        foldersDao = MailContentProvider.getFoldersDao(context);
        dbHandler = new AsyncDbHandler();
    }

    protected AccountFoldersResult loadFolders() {

        try {
            QueryBuilder<MailBoxFolder, Integer> foldersBuilder = foldersDao.queryBuilder();
            // Filters the account column by the profile login, so folders of other accounts are
            // excluded.
            foldersBuilder.where()
                    .eq("account", getParams().getMailboxContext().getProfile().getLogin());
            List<MailBoxFolder> foldersList = dbHandler.queryBlocking(foldersDao, foldersBuilder);
            return new AccountFoldersResult(foldersList);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions, each of which is printed and swallowed,
        // so callers must check for null.
        return null;
    }

    public static class AccountFoldersResult {
        private final List<MailBoxFolder> folders;

        public AccountFoldersResult(List<MailBoxFolder> folders) {
            // The result keeps a read-only view of the queried list; isEmpty is true when the
            // query matched no folders.
            this.folders = Collections.unmodifiableList(folders);
        }

        public boolean isEmpty() {
            return folders == null || folders.size() == 0;
        }
    }
}
