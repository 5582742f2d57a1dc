/*
 * Replaces the stored advertising data with a freshly received AdvertisingContent, running on the
 * database pool. request first clears the settings, statistic and content tables and writes one
 * new row into each. It then empties the banner statistic table and merges the received banners
 * into the banner table through a ContentMerger, whose delegate writes each added banner together
 * with its statistics. The merge result becomes the boolean carried by the returned
 * CommonResponse, while SQLExceptions from the earlier steps propagate out of request.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingBannerStatistic;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AdvertisingStatistic;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "InsertPubNativeResultCommand")
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class InsertPubNativeResultCommand extends DatabaseCommand<AdvertisingContent, AdvertisingContent, Integer> {

	private static final Log log = Log.getLog(InsertPubNativeResultCommand.class);

	/**
	 * The DAOs for the side tables are fetched once in the constructor; the content DAO arrives as
	 * request's argument instead.
	 */
	private final Dao<AdvertisingSettingsImpl, Integer> settingsDao;
	private final Dao<AdvertisingStatistic, Integer> statisticDao;
	private final Dao<AdvertisingBanner, Integer> bannerDao;
	private final Dao<AdvertisingBannerStatistic, Integer> bannerStatisticDao;

	public InsertPubNativeResultCommand(Context context, AdvertisingContent advertisingContent) {
		super(context, advertisingContent);
		settingsDao = MailContentProvider.getAdvertisingSettingsDao(context);
		statisticDao = MailContentProvider.getAdvertisingStatisticDao(context);
		bannerDao = MailContentProvider.getAdvertisingBannerDao(context);
		bannerStatisticDao = MailContentProvider.getAdvertisingBannerStatisticDao(context);
	}

	@Override
	public Dao<AdvertisingContent, Integer> getDao(Context context) {
		return MailContentProvider.getAdvertisingContentDao(context);
	}

	@Override
	public CommonResponse<AdvertisingContent, Integer> request(Dao<AdvertisingContent, Integer> advertisingContentDao) throws SQLException {
		// Each save step clears its table before writing, so after request each of these tables
		// holds only the row taken from this response.
		saveSettings();
		saveStatistic();
		saveContent(advertisingContentDao);
		clearTable(getBannerStatisticDao());
		return mergeBannersAndRespond(bannerDao);
	}

	protected ContentMerger<AdvertisingBanner> createBannerMerger(Dao<AdvertisingBanner, Integer> bannerDao) {
		final BannerMergerDelegate delegate = new BannerMergerDelegate(bannerDao);
		return new BannerMerger(delegate);
	}

	private void saveStatistic() throws SQLException {
		clearTable(getStatisticDao());
		createOrUpdateSingleRow(getStatisticDao(), getParams().getAdvertisingStatistic());
	}

	private void saveContent(Dao<AdvertisingContent, Integer> advertisingContentDao) throws SQLException {
		clearTable(advertisingContentDao);
		createOrUpdateSingleRow(advertisingContentDao, getParams());
	}

	/**
	 * A DeleteBuilder with no where clause deletes every row of the table.
	 */
	private <T, ID> void clearTable(Dao<T, ID> dao) throws SQLException {
		final DeleteBuilder<T, ID> deleteBuilder = dao.deleteBuilder();
		dao.delete(deleteBuilder.prepare());
	}

	private <T, ID> void createOrUpdateSingleRow(Dao<T, ID> dao, T row) throws SQLException {
		// The first stored row decides the branch: an empty table gets create, otherwise update.
		// The callers here have just run clearTable, so the table is empty and they reach create.
		if (dao.queryForFirst(dao.queryBuilder().prepare()) == null) {
			dao.create(row);
		} else {
			dao.update(row);
		}
	}

	private void saveSettings() throws SQLException {
		clearTable(getSettingsDao());
		createOrUpdateSingleRow(getSettingsDao(), getParams().getSettings());
	}

	private void saveBannerStatistics(AdvertisingBanner banner) throws SQLException {
		// Called for every statistic of an added banner; createOrUpdate keys on each statistic's
		// id.
		for (AdvertisingBannerStatistic bannerStatistic : banner.getStatistic()) {
			getBannerStatisticDao().createOrUpdate(bannerStatistic);
		}
	}

	private Dao<AdvertisingSettingsImpl, Integer> getSettingsDao() {
		return settingsDao;
	}

	private Dao<AdvertisingStatistic, Integer> getStatisticDao() {
		return statisticDao;
	}

	private Dao<AdvertisingBannerStatistic, Integer> getBannerStatisticDao() {
		return bannerStatisticDao;
	}

	private boolean mergeBanners(Dao<AdvertisingBanner, Integer> bannerDao) {
		boolean isSuccess;

		ContentMerger<AdvertisingBanner> bannerMerger = createBannerMerger(bannerDao);
		// The banners are copied into a new ArrayList, so the merger works on its own list rather
		// than the one held by the params.
		isSuccess = bannerMerger.merge(new ArrayList<AdvertisingBanner>(getParams().getBanners()));

		return isSuccess;
	}

	private CommonResponse<AdvertisingContent, Integer> mergeBannersAndRespond(Dao<AdvertisingBanner, Integer> bannerDao) {
		final boolean merged = mergeBanners(bannerDao);
		return new CommonResponse<AdvertisingContent, Integer>(merged);
	}

	/**
	 * Passes the two true flags and the delegate straight to ContentMerger and adds no behaviour
	 * of its own.
	 */
	private class BannerMerger extends ContentMerger<AdvertisingBanner> {
		public BannerMerger(ContentMerger.ContentMergerDelegate<AdvertisingBanner> delegate) {
			super(true, true, delegate);
		}
	}

	/**
	 * Adapts DbMergerDelegate's Identifier callbacks to AdvertisingBanner by casting each
	 * argument, so any element the merger passes that is not a banner causes a ClassCastException.
	 */
	private class BannerMergerDelegate extends DbMergerDelegate {
		public BannerMergerDelegate(Dao<AdvertisingBanner, Integer> bannerDao) {
			super(bannerDao);
		}

		@Override
		protected PreparedQuery<AdvertisingBanner> prepareQuery(QueryBuilder builder, Identifier start, Identifier stop) throws SQLException {
			return prepareBannerQuery(builder, (AdvertisingBanner) start, (AdvertisingBanner) stop);
		}

		protected PreparedQuery<AdvertisingBanner> prepareBannerQuery(QueryBuilder<AdvertisingBanner, Integer> builder, AdvertisingBanner start, AdvertisingBanner stop) throws SQLException {
			// start and stop are ignored, so the stored side is always every banner in ascending
			// id order.
			return builder.orderBy("id", true).prepare();
		}

		@Override
		public boolean hasElement(Identifier identifier) {
			return hasBanner((AdvertisingBanner) identifier);
		}

		/**
		 * Every banner counts as present, whatever its content.
		 */
		public boolean hasBanner(AdvertisingBanner element) {
			return true;
		}

		@Override
		public void onElementChanged(Identifier element, Identifier stored, int newSize) {
			onBannerChanged((AdvertisingBanner) element, (AdvertisingBanner) stored, newSize);
		}

		public void onBannerChanged(AdvertisingBanner remoteElement, AdvertisingBanner localElement, int newSize) {
			// The remote banner takes the stored banner's id before both are handed to
			// DbMergerDelegate.
			remoteElement.setId(localElement.getId());
			super.onElementChanged(remoteElement, localElement, newSize);
		}

		@Override
		public int removeTop(Identifier element) {
			return removeTopBanners((AdvertisingBanner) element);
		}

		public int removeTopBanners(AdvertisingBanner element) {
			int rows = 0;
			try {
				// Deletes every stored banner and adds the deleted count to mRemoved, while the
				// return value stays 0. An SQLException leaves rows at 0, so mRemoved is
				// unchanged.
				final List<AdvertisingBanner> list = getDao().queryBuilder().orderBy("id", true).query();
				rows = getDao().delete(list);
			} catch (SQLException e) {
				//ignore
			}
			mRemoved = rows + mRemoved;
			return 0;
		}

		@Override
		public int removeBottom(Identifier element) {
			return removeBottomBanners((AdvertisingBanner) element);
		}

		public int removeBottomBanners(AdvertisingBanner element) {
			// Deletes nothing and reports 0.
			return 0;
		}

		@Override
		public void onElementAdded(Identifier element, int newSize) {
			onBannerAdded((AdvertisingBanner) element, newSize);
		}

		public void onBannerAdded(AdvertisingBanner banner, int newSize) {
			// Saves the banner first, then its statistics, and mAdded counts only banners for
			// which both steps succeeded. An SQLException is rethrown as IllegalStateException
			// because this method declares no checked exceptions.
			try {
				getDao().createOrUpdate(banner);
				saveBannerStatistics(banner);
				mAdded++;
			} catch (SQLException e) {
				throw new IllegalStateException("Can't update element", e);
			}
		}
	}
}
