/*
 * Selects the account's mails whose changes bitmask has a given bit set, and wraps them with their
 * ids. The query filters by profile login, lets subclasses add conditions through a hook, then
 * joins a raw bit test built from the index in the parameters. It runs on the database pool and
 * blocks until the handler returns rows.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(logTag = "SelectChangedMailsCommand", logLevel = Log.Level.V)
public class SelectChangedMailsCommand extends MailCommand {
    private static final Log LOG = Log.getLog(SelectChangedMailsCommand.class);

    private final AsyncDbHandler dbHandler = new AsyncDbHandler();
    private final Dao<MailMessage, Integer> mailsDao;

    @Override
    protected Object onExecute() {
        return queryChangedMails();
    }

    public SelectChangedMailsCommand(Context context, Params params) {
        super(params);
        mailsDao = MailContentProvider.getMailsDao(context);
    }

    private String getBitmapIndexText() {
        return String.valueOf(((Params) getParams()).mBitmapIndex);
    }

    /**
     * Hook for subclasses. It runs after the account test and before the and() that joins the
     * changes test, so whatever it adds sits between them in the where clause.
     */
    protected void applyExtraConditions(Where<MailMessage, Integer> where) throws SQLException {
    }

    // Matches rows whose "changes" bitmask has the bit at the given index set
    protected String buildChangesCondition() {
        // For index 3 this gives ( changes & (1 << 3 ) ) = (1 << 3 ), so a row passes only when
        // the bit worth 8 is set, whatever the other bits are.
        return "( changes & (1 << " + getBitmapIndexText() + " ) ) = (1 << " + getBitmapIndexText() + " )";
    }

    protected ChangedMailsResult queryChangedMails() {
        List<MailMessage> results = new ArrayList<MailMessage>();
        try {
            String changes = buildChangesCondition();
            QueryBuilder<MailMessage, Integer> queryBuilder = mailsDao.queryBuilder();
            Where<MailMessage, Integer> where = queryBuilder.where();
            where.eq("account", ((Params) getParams()).getMailboxContext().getProfile().getLogin());
            applyExtraConditions(where);
            where.and();
            where.raw(changes);
            // Any SQL, interrupt or state failure is printed and leaves the list empty, so a
            // failure looks the same as finding no changed mails.
            results.addAll(dbHandler.queryBlocking(mailsDao, queryBuilder));
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return new ChangedMailsResult(results);
    }


    public static class Params extends MailboxContextHolder {

        /**
         * Position of the bit to test in the changes bitmask, counted from 0.
         */
        private final int mBitmapIndex;

        public Params(MailboxContext context, int bitmapIndex) {
            super(context);
            this.mBitmapIndex = bitmapIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            // Equality also requires the inherited mailbox context to match, then compares the bit
            // index.
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return mBitmapIndex == params.mBitmapIndex;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mBitmapIndex;
            return result;
        }
    }

    public static class ChangedMailsResult {
        private final List<String> ids;
        private final List<MailMessage> mails;

        public ChangedMailsResult(List<MailMessage> mails) {
            // Both lists are unmodifiable views, and ids holds each mail's id in the same order as
            // mails.
            this.mails = Collections.unmodifiableList(mails);
            List<String> ids = new ArrayList<String>();
            for (MailMessage mailMessage : this.mails) {
                ids.add(mailMessage.getId());
            }
            this.ids = Collections.unmodifiableList(ids);
        }

        public List<String> getIds() {
            return ids;
        }

        public List<MailMessage> getMails() {
            return mails;
        }
    }
}
