/*
 * Writes an advertising URL's attempt count to the database row whose url and id both match the
 * passed object, using a value one higher than the count that object holds, and runs on the
 * database pool. DatabaseCommand hands the parameter and the DAO from getDao to request, which
 * reports success or the caught exception in a CommonResponse.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "IncrementTrackingUrlAttemptCountCommand")
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class IncrementAdvertisingUrlAttemptCountCommand extends DatabaseCommand<AdvertisingUrl, AdvertisingUrl, Integer> {

	private static final Log log = Log.getLog(IncrementAdvertisingUrlAttemptCountCommand.class);

	public IncrementAdvertisingUrlAttemptCountCommand(Context context, AdvertisingUrl url) {
		super(context, url);
	}

	@Override
	public Dao<AdvertisingUrl, Integer> getDao(Context context) {
		return MailContentProvider.getAdvertisingUrlDao(context);
	}

	@Override
	public CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> templateDao) throws SQLException {
		CommonResponse<AdvertisingUrl, Integer> response;
		try {
			UpdateBuilder<AdvertisingUrl, Integer> updateBuilder = templateDao.updateBuilder();
			// The new value comes from the in-memory object, not the stored row: a parameter
			// holding attempt count 2 writes 3 whatever the row currently holds. Because the match
			// needs url and id together, the table is left unchanged if either one differs.
			updateBuilder.updateColumnValue("attempt_count", nextAttemptCount())
					.where()
					.eq("url", getParams().getUrl())
					.and()
					.eq("id", getParams().getId());
			updateBuilder.update();
			// The count is 1 even when no row matched, since the return value of update is not
			// read.
			response = new CommonResponse<AdvertisingUrl, Integer>(1);
		} catch (SQLException|IllegalStateException e) {
			response = new CommonResponse<AdvertisingUrl, Integer>(e);

		}
		return response;
	}

	private int nextAttemptCount() {
		return getParams().getAttemptCount() + 1;
	}
}
