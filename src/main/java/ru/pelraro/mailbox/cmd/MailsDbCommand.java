/*
 * Base for database commands that work on a run of MailMessage rows of one account. The subclass
 * does the work, reading the DAO given at construction and the Params, which hold the list, the
 * account and the two trim flags.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * A command on a run of message headers of one account, given the headers' DAO; runs on the
 * database pool.
 */
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public abstract class MailsDbCommand<R> extends MailCommand<MailsDbCommand.Params, R> {

    /**
     * Handed in by whoever creates the command, so every subclass writes through the DAO that
     * caller chose.
     */
    private final Dao<MailMessage, Integer> mDao;

    public MailsDbCommand(Dao<MailMessage, Integer> dao, Params params) {
        super(params);
        mDao = dao;
    }

    public Dao<MailMessage, Integer> getDao() {
        return mDao;
    }

    /**
     * removeTop and removeBottom tell whether stored headers above the run's first one and below
     * its last one go.
     */
    public static class Params {

        /**
         * The run itself; its first and last entries are the bounds that removeTop and
         * removeBottom refer to.
         */
        private final List<MailMessage> mMessages;
        private final String mAccount;
        private final boolean mRemoveTop;
        private final boolean mRemoveBottom;

        public Params(List<MailMessage> messages, String account, boolean removeTop, boolean removeBottom) {
            mMessages = messages;
            mAccount = account;
            mRemoveTop = removeTop;
            mRemoveBottom = removeBottom;
        }

        public List<MailMessage> getMessages() {
            return mMessages;
        }

        public String getAccount() {
            return mAccount;
        }

        public boolean isRemoveTop() {
            return mRemoveTop;
        }

        public boolean isRemoveBottom() {
            return mRemoveBottom;
        }
    }
}
