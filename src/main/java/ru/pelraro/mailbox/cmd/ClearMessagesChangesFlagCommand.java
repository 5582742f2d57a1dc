/*
 * Command for the database pool that clears one bit of the local-changes bitmask on chosen
 * messages of the current account. onExecute blocks on AsyncDbHandler.customRequestBlocking and
 * passes this command as the request. request loads the messages by id and account login, clears
 * the bit and writes each message back. SQL errors and interrupts are printed and swallowed, and
 * the result is always an EmptyResult.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MessageChangesBitmask;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class ClearMessagesChangesFlagCommand extends MailCommand implements AsyncDbHandler.CustomRequest<MailMessage, Integer> {
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();
    private final Dao<MailMessage, Integer> mailsDao;

    @Override
    protected Object onExecute() {
        return runBlocking();
    }

    public ClearMessagesChangesFlagCommand(Context context, Params params) {
        super(params);
        // The mails DAO is looked up once and reused for the blocking request.
        mailsDao = MailContentProvider.getMailsDao(context);
    }

    protected EmptyResult runBlocking() {
        try {
            dbHandler.customRequestBlocking(mailsDao, this);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // An EmptyResult is returned even when the request was interrupted or failed.
        return new EmptyResult();
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response = null;
        try {
            List<MailMessage> messages = dao.queryBuilder()
                    .where()
                    .in("_id", (Object[]) ((Params) getParams()).mailids)
                    .and()
                    .eq("account", ((Params) getParams()).getMailboxContext().getProfile().getLogin())
                    .query();
            for (MailMessage mailMessage : messages) {
                clearFlag(mailMessage);
                // Messages are updated one at a time. An SQLException partway through keeps the
                // earlier updates and stops the rest.
                dao.update(mailMessage);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The response stays null; callers get nothing back from this request.
        return response;
    }

    private void clearFlag(MailMessage message) {
        MessageChangesBitmask changesBitmask = new MessageChangesBitmask(message.getLocalChangesBitmask());
        // Rebuilds the bitmask from its current value, turns off only mBitIndex, and stores the
        // resulting value back on the message.
        message.setLocalChangesBitmask(changesBitmask.setBit(((Params) getParams()).mBitIndex, false).getValue());
    }

    public static class Params extends MailboxContextHolder {

        private final String[] mailids;
        private final int mBitIndex;

        public Params(MailboxContext context, int bitIndex, String[] mailids) {
            super(context);
            // The ids are copied so later changes to the caller's array do not affect the query;
            // mailids must not be null.
            this.mailids = Arrays.copyOf(mailids, mailids.length);
            mBitIndex = bitIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Params)) {
                return false;
            }
            // Equality also requires the base holder to compare equal, and hashCode starts from
            // the base hash to match.
            if (!super.equals(o)) {
                return false;
            }

            Params params = (Params) o;

            if (mBitIndex != params.mBitIndex) {
                return false;
            }
            if (!Arrays.equals(mailids, params.mailids)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mailids != null ? Arrays.hashCode(mailids) : 0);
            result = 31 * result + mBitIndex;
            return result;
        }
    }
}
