/*
 * Reads every stored advertising URL on the database pool and wraps the list, or the failure, in a
 * database response.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.util.log.Log;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(logLevel = Log.Level.D, logTag = "SelectAllTrackingUrlsCommand")
public class SelectAllTrackingUrlsCommand extends DatabaseCommand<Void, AdvertisingUrl, Integer> {

    private static final Log log = Log.getLog(SelectAllTrackingUrlsCommand.class);

    /**
     * The Void parameter can only be null.
     */
    public SelectAllTrackingUrlsCommand(Context context, Void params) {
        super(context, params);
    }

    @Override
    public Dao<AdvertisingUrl, Integer> getDao(Context context) {
        return MailContentProvider.getAdvertisingUrlDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        // Despite the declared SQLException, failures are caught and returned as an error
        // response, so callers inspect the response instead of catching.
        try {
            final List<AdvertisingUrl> urls = queryContent(dao);
            return new AsyncDbHandler.CommonResponse<>(urls);
        } catch (SQLException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        } catch (IllegalStateException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<AdvertisingUrl> queryContent(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        // Unfiltered query over the whole table; an empty table gives an empty list.
        return dao.queryBuilder().query();
    }
}
