/*
 * Loads the stored advertising content on the database pool and prepares it for the caller. The
 * first content row is read. Banners whose close period has run out get their close time cleared
 * and are saved. Each banner's statistics are then copied into a separate list before the content
 * is returned. Both DAOs come from getDao, which must run before request, because request relies
 * on the banner DAO it sets.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.util.log.Log;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(logLevel = Log.Level.D, logTag = "SelectAdsContentCommand")
public class SelectAdsContentCommand extends DatabaseCommand<Void, AdvertisingContent, Integer> {

    private static final Log log = Log.getLog(SelectAdsContentCommand.class);

    /**
     * Set as a side effect of getDao and null until then.
     */
    private Dao<AdvertisingBanner, Integer> bannerDao;

    public SelectAdsContentCommand(Context context) {
        super(context, null);
    }

    @Override
    public Dao<AdvertisingContent, Integer> getDao(Context context) {
        bannerDao = MailContentProvider.getAdvertisingBannerDao(context);
        return MailContentProvider.getAdvertisingContentDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingContent, Integer> request(Dao<AdvertisingContent, Integer> dao) {
        // A missing row and SQL errors are both turned into an error response rather than thrown.
        try {
            final AdvertisingContent ads = queryContent(dao);
            if (ads == null) {
                throw new IllegalStateException("No advertising content");
            }
            resetExpiredBanners(ads);
            copyStatistics(ads);
            List<AdvertisingContent> result = new ArrayList<>();
            result.add(ads);
            return new AsyncDbHandler.CommonResponse<AdvertisingContent, Integer>(result);
        } catch (SQLException | IllegalStateException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }

    // Clears the close mark of banners whose close timeout (in seconds) has passed
    private void resetExpiredBanners(AdvertisingContent ads) throws SQLException {
        final long closeTimeout = ads.getSettings().getCloseTimeout();
        for (AdvertisingBanner banner : ads.getBanners()) {
            // closeTimeout is in seconds and the close timestamp in milliseconds. Example: with a
            // timeout of 3600, a banner closed at T is reset once the clock reaches T + 3,600,000.
            if (System.currentTimeMillis() >= closeTimeout * 1000 + banner.getCloseTimestamp()) {
                banner.setCloseTimestamp(0L);
                // Each reset banner is written back at once, one update per banner.
                bannerDao.update(banner);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private AdvertisingContent queryContent(Dao<AdvertisingContent, Integer> dao) throws SQLException {
        // queryForFirst returns null when the table is empty, which request reports as an error.
        return dao.queryBuilder().queryForFirst();
    }

    private void copyStatistics(AdvertisingContent ads) {
        for (AdvertisingBanner banner : ads.getBanners()) {
            // Replaces each banner's statistics with a separate ArrayList holding the same
            // elements.
            banner.setStatistic(new ArrayList<>(banner.getStatistic()));
        }
    }
}
