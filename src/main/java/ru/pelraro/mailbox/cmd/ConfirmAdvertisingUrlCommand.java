/*
 * request deletes the row matching the given url's id through the advertising URL DAO, and
 * DatabaseCommand runs that request on the database handler's thread.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Removes a tracking URL that was delivered, or that is given up on: it is not sent again. The
 * count is the rows removed.
 */
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class ConfirmAdvertisingUrlCommand extends DatabaseCommand<AdvertisingUrl, AdvertisingUrl, Integer> {

	public ConfirmAdvertisingUrlCommand(Context context, AdvertisingUrl url) {
		super(context, url);
	}

	@Override
	public Dao<AdvertisingUrl, Integer> getDao(Context context) {
		return MailContentProvider.getAdvertisingUrlDao(context);
	}

	@Override
	public CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) {
		try {
			// ORMLite deletes by the entity's id, and a row already gone gives 0. Database and
			// state errors become a failed response instead of leaving request.
			return new CommonResponse<AdvertisingUrl, Integer>(dao.delete(getParams()));
		} catch (SQLException | IllegalStateException e) {
			return new CommonResponse<AdvertisingUrl, Integer>(e);
		}
	}
}
