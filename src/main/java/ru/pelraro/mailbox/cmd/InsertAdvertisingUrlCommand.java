/*
 * Stores a collection of advertising URLs, skipping any whose url string already has a row; the
 * DatabaseCommand machinery calls request with the DAO from getDao. Lookups match on the url
 * column only, so a stored row with a different id still counts as present and the new object is
 * not written.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "InsertAdvertisingUrlCommand")
public class InsertAdvertisingUrlCommand extends DatabaseCommand<Collection<AdvertisingUrl>, AdvertisingUrl, Integer> {

	private static final Log log = Log.getLog(InsertAdvertisingUrlCommand.class);

	public InsertAdvertisingUrlCommand(Context context, Collection<AdvertisingUrl> trackingUrls) {
		super(context, trackingUrls);
	}

	@Override
	public Dao<AdvertisingUrl, Integer> getDao(Context context) {
		return MailContentProvider.getAdvertisingUrlDao(context);
	}

	@Override
	public CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> templateDao) {
		CommonResponse<AdvertisingUrl, Integer> response;
		try {
			for (AdvertisingUrl trackingUrl : getParams()) {
				insertIfAbsent(templateDao, trackingUrl);
			}
			// The count is 1 whenever the loop finishes, whether it inserted every URL or none. An
			// SQLException or IllegalStateException ends the loop early and is returned inside the
			// response instead of being thrown.
			response = new CommonResponse<AdvertisingUrl, Integer>(1);
		} catch (SQLException | IllegalStateException e) {
			response = new CommonResponse<AdvertisingUrl, Integer>(e);
		}
		return response;
	}

	private void insertIfAbsent(Dao<AdvertisingUrl, Integer> templateDao, AdvertisingUrl trackingUrl) throws SQLException {
		final QueryBuilder<AdvertisingUrl, Integer> query = templateDao.queryBuilder();
		query.where().eq("url", trackingUrl.getUrl());
		final List<AdvertisingUrl> urls = query.query();
		// createOrUpdate runs only when no row has this url, so a url that appears twice in the
		// input is inserted once: the second pass finds the row written by the first.
		if (urls == null || urls.isEmpty()) {
			templateDao.createOrUpdate(trackingUrl);
		}
	}
}
