/*
 * Finds the folders that hold messages of the current account with a given bit set in their
 * changes column. One database query selects those messages grouped by folder. The folder id of
 * each returned message is collected into an unmodifiable list. Query failures are printed and
 * produce an empty list.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class SelectFolderIdsCommand extends MailCommand<MailboxContext, SelectFolderIdsCommand.FolderIds> {

    /**
     * The list is fixed at construction, keeps the order of the messages, and cannot be modified
     * by callers.
     */
    public static class FolderIds {

        private final List<Long> folderIds;

        public FolderIds(List<MailMessage> messages) {
            List<Long> folderIds = new ArrayList<>();
            for (MailMessage message : messages) {
                folderIds.add(message.getFolder());
            }
            this.folderIds = Collections.unmodifiableList(folderIds);
        }

        /**
         * Package-private, so only code in this package can read the ids.
         */
        List<Long> getFolderIds() {
            return folderIds;
        }
    }

    private final Dao<MailMessage, Integer> mailDao;

    private final AsyncDbHandler dbHandler = new AsyncDbHandler();

    @Override
    protected FolderIds onExecute() {
        return selectFolders();
    }

    public SelectFolderIdsCommand(Context context, MailboxContext params) {
        super(params);
        mailDao = MailContentProvider.getMailsDao(context);
    }

    /**
     * Returned as text because it is concatenated into the raw SQL condition.
     */
    private String getChangesFlagBit() {
        return String.valueOf(4);
    }

    protected SelectFolderIdsCommand.FolderIds selectFolders() {
        List<MailMessage> messages = new ArrayList<MailMessage>();

        try {
            // Selects messages whose "changes" column has the flag bit set
            String uploadFlags = "( changes & (1 << " + getChangesFlagBit() + " ) ) = (1 << " + getChangesFlagBit() + " )";

            QueryBuilder<MailMessage, Integer> messageQuery = mailDao.queryBuilder();
            // With bit 4, the condition tests the value 16: changes 20 (binary 10100) matches
            // because 20 & 16 = 16, while changes 15 does not.
            messageQuery.where().eq("account", getParams().getProfile().getLogin())
                    .and().raw(uploadFlags);
            // Grouping by folder returns one row per folder, so each folder id appears once.
            messageQuery.groupBy("mFolder");

            // This is the last step in the try block, so any failure leaves the list empty.
            messages.addAll(dbHandler.queryBlocking(mailDao, messageQuery));
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return new SelectFolderIdsCommand.FolderIds(messages);
    }
}
