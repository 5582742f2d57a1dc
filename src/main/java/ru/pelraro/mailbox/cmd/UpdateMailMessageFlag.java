/*
 * Applies a mark operation to a set of the account's mails in the database and returns the
 * resulting unread count changes per folder. Each matched mail is passed through the operation and
 * saved. When the operation reports a change, the mail also gets the operation's bit set in its
 * local changes bitmask, so the change can later be found by bit index. Only the two unread
 * operations move the counters.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand.MARK_OPERATION;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MessageChangesBitmask;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "UpdateMailMessageFlag", logLevel = Log.Level.V)
public class UpdateMailMessageFlag extends FolderUnreadCountCommand<UpdateMailMessageFlag.Params> {

    private static final Log LOG = Log.getLog(UpdateMailMessageFlag.class);

    public UpdateMailMessageFlag(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected FolderUnreadCounters computeCounts(Dao<MailMessage, Integer> dao) throws SQLException {
        final FolderUnreadCounters unreadCounters = new FolderUnreadCounters();
        final QueryBuilder<MailMessage, Integer> builder = dao.queryBuilder();
        Where<MailMessage, Integer> where = builder.where();
        List<MailMessage> mail = where
                .in("_id", (Object[]) getParams().mails).and()
                .eq("account", getParams().getMailboxContext().getProfile().getLogin()).query();
        for (MailMessage mailMessage : mail) {
            boolean added = applyFlagToMessage(mailMessage);
            // Every matched mail is written back, whether or not the operation changed it.
            dao.update(mailMessage);
            if (added) {
                // A change counts as -1 unread for UNREAD_UNSET and +1 for UNREAD_SET in the
                // mail's folder; other operations leave the counters untouched.
                if ((getParams().operation) == MARK_OPERATION.UNREAD_UNSET) {
                    unreadCounters.addUnread(mailMessage.getFolder(), -1);
                } else if (getParams().operation == MARK_OPERATION.UNREAD_SET) {
                    unreadCounters.addUnread(mailMessage.getFolder(), 1);
                }
            }
        }
        return unreadCounters;
    }

    private boolean applyFlagToMessage(MailMessage mailMessage) {
        boolean added = getParams().operation.applyTo(mailMessage);
        if (added) {
            // The local changes bit uses the operation's own bit index and is set on top of
            // whatever bits the mail already had.
            mailMessage.setLocalChangesBitmask(new MessageChangesBitmask(mailMessage.getLocalChangesBitmask()).setBit(getParams().operation.getBitIndex(), true).getValue());
        }
        return added;
    }

    public static class Params extends MailboxContextHolder {
        final MARK_OPERATION operation;
        final String[] mails;

        public Params(MailboxContext context, MARK_OPERATION operation, String[] mails) {
            super(context);
            this.operation = operation;
            // The ids are copied, so later changes to the caller's array do not alter these
            // parameters; a null array throws here.
            this.mails = Arrays.copyOf(mails, mails.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (!Arrays.equals(mails, params.mails)) return false;
            if (operation != params.operation) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (operation != null ? operation.hashCode() : 0);
            result = 31 * result + (mails != null ? Arrays.hashCode(mails) : 0);
            return result;
        }
    }
}
