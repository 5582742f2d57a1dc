/*
 * Runs as the counting step of FolderUnreadCountCommand. computeCounts loads the listed messages
 * of the account and changes each one's folder and change bits in place. It then returns the
 * per-folder differences in total and unread counts for the base class to use.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.FolderUnreadCountCommand;
import ru.pelraro.mailbox.cmd.FolderUnreadCounters;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MessageChangesBitmask;

/**
 * Moves the account's given messages to another folder in the store and sets the move type's bit
 * in their "changes" column (4 a move, 2 to or out of spam), so the offline sync sends the move.
 * Both folders' counts follow.
 */
public class UpdateMailMessageMove extends FolderUnreadCountCommand<UpdateMailMessageMove.Params> {

    public UpdateMailMessageMove(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected FolderUnreadCounters computeCounts(Dao<MailMessage, Integer> dao) throws SQLException {
        FolderUnreadCounters counters = new FolderUnreadCounters();
        long target = getParams().mNewParent;
        // SelectArg binds each id as a query argument instead of pasting it into the SQL, so
        // quotes in an id cannot change the statement.
        Object[] ids = new Object[getParams().mIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new SelectArg(getParams().mIds[i]);
        }
        // The login filter keeps messages of another account out even if their ids are listed. Ids
        // that match no row are skipped silently.
        for (MailMessage mail : dao.queryBuilder().where().in("_id", ids).and()
                .eq("account", new SelectArg(getParams().getMailboxContext().getProfile().getLogin())).query()) {
            // A message already in the target folder is left as it is, so it neither shifts the
            // counts nor gets a pending move bit.
            if (mail.getFolder() == target) {
                continue;
            }
            // For example, an unread message moving from folder 3 to folder 7 gives count -1 and
            // unread -1 for 3, and count +1 and unread +1 for 7. A read message changes only the
            // counts.
            int unread = mail.isNew() ? 1 : 0;
            counters.addCount(mail.getFolder(), -1);
            counters.addUnread(mail.getFolder(), -unread);
            counters.addCount(target, 1);
            counters.addUnread(target, unread);
            mail.setFolder(target);
            // setBit adds the move type's bit to the flags already pending, so earlier changes
            // recorded there are kept.
            mail.setLocalChangesBitmask(new MessageChangesBitmask(mail.getLocalChangesBitmask())
                    .setBit(getParams().mMoveType, true).getValue());
            // Each row is written as soon as it is changed, so an SQLException partway through
            // leaves the earlier rows moved.
            dao.update(mail);
        }
        return counters;
    }

    public static class Params extends MailboxContextHolder {

        private final long mNewParent;
        private final int mMoveType;
        private final String[] mIds;

        public Params(MailboxContext context, long newParent, int moveType, String[] ids) {
            super(context);
            mNewParent = newParent;
            mMoveType = moveType;
            mIds = ids;
        }
    }
}
