/*
 * Writes each given banner back through the banner DAO, one update per banner, and reports how
 * many rows those updates touched.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Stores the banners as they are, with the close time the caller set, so they stay hidden until
 * the close timeout passes. The response's count is the rows written.
 */
public class MarkBannersInvisibleCommand extends DatabaseCommand<AdvertisingBanner[], AdvertisingBanner, Integer> {

    public MarkBannersInvisibleCommand(Context context, AdvertisingBanner... banners) {
        super(context, banners);
    }

    @Override
    public Dao<AdvertisingBanner, Integer> getDao(Context context) {
        return MailContentProvider.getAdvertisingBannerDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingBanner, Integer> request(Dao<AdvertisingBanner, Integer> dao) throws SQLException {
        // dao.update returns the rows changed for each banner, so a banner with no stored row adds
        // 0. The sum can be lower than the number of banners passed, and it is 0 when none are
        // passed.
        int count = 0;
        for (AdvertisingBanner banner : getParams()) {
            count += dao.update(banner);
        }
        return new AsyncDbHandler.CommonResponse<AdvertisingBanner, Integer>(count);
    }
}
