/*
 * Stores a folder's last message id in the folders table for the current account, but only when
 * the stored value is missing, sorts after the new one, or the caller forces it. The folder is
 * found by id and profile login. The response carries the number of rows the update changed, 0
 * when nothing was written, or the SQL exception.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "UpdateFolderLastMessageId", logLevel = Log.Level.D)
public class UpdateFolderLastMessageId extends DatabaseCommand<UpdateFolderLastMessageId.Params, MailBoxFolder, Integer> {

    private static final Log LOG = Log.getLog(UpdateFolderLastMessageId.class);

    public UpdateFolderLastMessageId(Context context, Params params) {
        super(context, params);
    }

    @Override
    public Dao<MailBoxFolder, Integer> getDao(Context context) {
        return MailContentProvider.getFoldersDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> response;
        try {
            MailBoxFolder folder = dao.queryBuilder().where()
                    .eq("_id", getParams().folderId).and()
                    .eq("account", getParams().getMailboxContext().getProfile().getLogin()).queryForFirst();
            // No matching folder means no write. A null stored id always takes the new one;
            // otherwise String.compareTo decides. For example, stored 200 and new 150 compare
            // greater than 0, so 150 is written, while stored 150 and new 200 keep 150 unless
            // forceSet is true.
            if (folder != null && (folder.getLastMessageId() == null || isNewerMessageId(folder.getLastMessageId(), getParams().lastMessageId) || getParams().getForceSet())) {
                folder.setLastMessageId(getParams().lastMessageId);
                int result = dao.update(folder);
                response = new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(result);
            } else {
                response = new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(0);
            }
        } catch (SQLException e) {
            response = new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(e);
        }
        return response;
    }

    // True when the stored id sorts after the new one
    private boolean isNewerMessageId(String oldId, String newId) {
        // The comparison is lexicographic, not numeric: stored 9 and new 10 give a positive result
        // because 9 sorts after 1.
        return oldId.compareTo(newId) > 0;
    }

    public static class Params extends MailboxContextHolder {
        final long folderId;
        final String lastMessageId;

        /**
         * When true, the new id is written even if the ordering test would keep the stored one.
         */
        final boolean forceSet;

        public Params(MailboxContext context, long folderId, String lastMessageId, boolean forceSet) {
            super(context);
            this.folderId = folderId;
            this.lastMessageId = lastMessageId;
            this.forceSet = forceSet;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (folderId != params.folderId) return false;
            if (forceSet != params.forceSet) return false;
            if (lastMessageId != null ? !lastMessageId.equals(params.lastMessageId) : params.lastMessageId != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the upper and lower 32 bits of the long id into one int, as Long.hashCode
            // does.
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            result = 31 * result + (lastMessageId != null ? lastMessageId.hashCode() : 0);
            result = 31 * result + (forceSet ? 1 : 0);
            return result;
        }

        public boolean getForceSet() {
            return forceSet;
        }
    }
}
