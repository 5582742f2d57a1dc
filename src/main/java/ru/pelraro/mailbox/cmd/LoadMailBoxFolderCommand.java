/*
 * Looks up one folder by id and account through a blocking AsyncDbHandler query on the database
 * pool and returns it wrapped in MailBoxFolderResult. A missing folder yields a result holding a
 * new, empty MailBoxFolder instead of null. The result is null only after an interrupt, an
 * SQLException or an IllegalStateException.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.FolderQueryParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class LoadMailBoxFolderCommand extends MailCommand<FolderQueryParams<Long>, LoadMailBoxFolderCommand.MailBoxFolderResult> {
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();
    private final Dao<MailBoxFolder, Integer> foldersDao;
    /**
     * Holds the last folder that loadFolder found or created; getFolder reads it back for the
     * result.
     */
    private MailBoxFolder folder;

    @Override
    protected MailBoxFolderResult onExecute() {
        return loadFolder();
    }

    public LoadMailBoxFolderCommand(Context context, FolderQueryParams<Long> folderId) {
        super(folderId);
        foldersDao = MailContentProvider.getFoldersDao(context);
    }

    private MailBoxFolder getFolder() {
        return folder;
    }

    protected MailBoxFolderResult loadFolder() {

        QueryBuilder<MailBoxFolder, Integer> foldersBuilder = foldersDao.queryBuilder();
        try {
            // Both id and account must match, so the same id under another account returns no row.
            foldersBuilder.where().eq("_id", getParams().getId())
                    .and()
                    .eq("account", getParams().getAccount());
            List<MailBoxFolder> foldersList = dbHandler.queryBlocking(foldersDao, foldersBuilder);
            // With no matching row the result holds a default-constructed folder, so a caller
            // cannot detect a missing folder by checking for null. With several rows, the first
            // one in the returned list is used.
            if (foldersList.size() == 0) {
                folder = new MailBoxFolder();
            } else {
                folder = foldersList.get(0);
            }
            return new MailBoxFolderResult(getFolder());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static class MailBoxFolderResult {
        private final MailBoxFolder folder;

        public MailBoxFolderResult(MailBoxFolder folder) {
            this.folder = folder;
        }

        public MailBoxFolder getFolder() {
            return folder;
        }
    }
}
