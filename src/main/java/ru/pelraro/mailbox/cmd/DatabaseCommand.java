/*
 * Subclasses name the DAO in getDao and do the work in request. This class receives request as the
 * CustomRequest it hands the handler together with that DAO.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * A command whose work is one request on one DAO: it runs the request on the database handler's
 * thread and waits for it. The result is the request's response, or a failed one when the wait
 * is interrupted.
 */
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public abstract class DatabaseCommand<Params, T, ID> extends MailCommand<Params, AsyncDbHandler.CommonResponse<T, ID>>
        implements AsyncDbHandler.CustomRequest<T, ID> {

    private final Context mContext;
    /**
     * Each command has its own handler instance.
     */
    private final AsyncDbHandler mDbHandler = new AsyncDbHandler();

    public DatabaseCommand(Context context, Params params) {
        super(params);
        mContext = context;
    }

    public abstract Dao<T, ID> getDao(Context context);

    @Override
    protected AsyncDbHandler.CommonResponse<T, ID> onExecute() {
        try {
            // getDao is called at execution time on the executing thread, not in the constructor.
            return mDbHandler.customRequestBlocking(getDao(mContext), this);
        } catch (InterruptedException e) {
            return new AsyncDbHandler.CommonResponse<T, ID>(e);
        }
    }
}
