/*
 * Subclasses supply only setAccount. onExecute deletes every row of the DAO's table whose account
 * matches, stamps each given entity with that account and inserts it, all within one
 * callBatchTasks call.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.server.CommandResult;

/**
 * Replaces an account's stored rows of one table with the given ones, in one transaction. Gives
 * FilterResponse, or AuthResult with the exception when the database fails.
 */
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public abstract class UpdateEntitiesCommand<T> extends MailCommand<UpdateEntitiesCommand.EntitiesParams<T>, CommandResult<?>> {

    private final Dao<T, Integer> mDao;

    public UpdateEntitiesCommand(Dao<T, Integer> dao, EntitiesParams<T> params) {
        super(params);
        mDao = dao;
    }

    /**
     * Called on every entity just before it is created, so the stored row always carries the
     * params' account, even if the entity held another one.
     */
    protected abstract void setAccount(T entity, String account);

    @Override
    protected CommandResult<?> onExecute() {
        try {
            mDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    DeleteBuilder<T, Integer> builder = mDao.deleteBuilder();
                    // Rows of other accounts are untouched; an empty entity list leaves the
                    // account with no rows.
                    builder.where().eq("account", new SelectArg(getParams().getAccount()));
                    builder.delete();
                    for (T entity : getParams().getEntities()) {
                        setAccount(entity, getParams().getAccount());
                        mDao.create(entity);
                    }
                    return null;
                }
            });
            return new CommandResult.FilterResponse<>();
        } catch (Exception e) {
            // Any exception, including a failed insert, is returned as a result rather than
            // thrown, so callers must check the result's type.
            return new CommandResult.AuthResult<>(e);
        }
    }

    public static class EntitiesParams<T> {

        private final List<T> mEntities;
        private final String mAccount;

        public EntitiesParams(List<T> entities, String account) {
            mEntities = entities;
            mAccount = account;
        }

        public List<T> getEntities() {
            return mEntities;
        }

        public String getAccount() {
            return mAccount;
        }
    }
}
