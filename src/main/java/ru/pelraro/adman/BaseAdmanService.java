/*
 * Background ad service: static helpers post explicit intents, limited to this package, that carry
 * an action string, and onHandleIntent dispatches on that action. Section data is fetched from the
 * ad server, filtered and saved in the subclass's AdStorage. Show and click tracking URLs are
 * first queued in that storage as Statistic records and sent later with retry counting. Subclasses
 * supply the zone, the storage, the download decision and a callback after sections are saved,
 * while install tracking is handed to CampaignService.
 */
package ru.pelraro.adman;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.adman.entities.Statistic;
import ru.pelraro.adman.network.BannerClickRequest;
import ru.pelraro.adman.network.Request;
import ru.pelraro.adman.network.SectionsRequest;
import ru.pelraro.adman.network.StatisticRequest;
import ru.pelraro.adman.parser.ResponseDecoder;
import ru.pelraro.adman.parser.SectionsParser;
import ru.pelraro.adman.storage.AdStorage;
import ru.pelraro.android.mytracker.campaign.CampaignService;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "BaseAdmanService")
public abstract class BaseAdmanService extends CampaignService{
    private final static Log LOG = Log.getLog(BaseAdmanService.class);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an intent without an action, is handled like
        // ACTION_LOAD_DATA_FROM_SERVER: refresh sections, then flush queued statistics.
        String action = intent == null ? null : intent.getAction();
        LOG.info("intent = " +  intent + ", action = " + action);
        if(action == null) {
            refreshSections();
            sendStatistics();
        } else {
            // An action not listed here does nothing.
            switch(action) {
                case ACTION_LOAD_DATA_FROM_SERVER:
                    refreshSections();
                    sendStatistics();
                    break;
                case ACTION_BANNER_ON_CLICK:
                    Banner banner = (Banner) intent.getExtras().getSerializable(EXTRA_PARAM_BANNER);
                    if (banner != null) {
                        // sendBannerClick sets this flag only when the banner's app has no launch
                        // intent, so only then does the service resolve the click URL and open it.
                        if(intent.getBooleanExtra(EXTRA_PARAM_PROCESS_CLICK, false)) {
                            handleBannerClick(banner);
                        }
                        // This runs whether or not the click was processed: the banner is marked
                        // not new, its click statistic is queued, and the queue is sent right
                        // away.
                        markBannerClicked(banner);
                        sendStatistics();
                    }
                    break;
                case ACTION_MAIN_ICON_ON_CLICK:
                    flushPendingBanners();
                    break;
                case ACTION_BANNER_ON_SHOW:
                    Banner shownBanner = (Banner) intent.getExtras().getSerializable(EXTRA_PARAM_BANNER);
                    if(shownBanner != null) {
                        onBannerShown(shownBanner);
                        sendStatistics();
                    }
                    break;
                case ACTION_TRACK_INSTALL:
                    // Install tracking is left entirely to CampaignService.
                    super.onHandleIntent(intent);
                    break;
            }
        }
    }

    protected abstract String getZone();

    /**
     * Sections are downloaded only when the subclass asks for it and a network is connected or
     * connecting; otherwise the stored sections stay as they are.
     */
    private void refreshSections() {
        boolean needSync = needDownloadFromServer();
        LOG.info("needDownloadFromServer = " +  needSync);
        if (needSync && isNetworkAvailable(this)) {
            loadSectionsFromServer();
        }
    }

    /**
     * A banner without a show-statistics URL is ignored; sendStatistics still runs afterwards.
     */
    private void onBannerShown(Banner banner) {
        if (!TextUtils.isEmpty(banner.getShowStatUrl())) {
            addStatistic(banner.getShowStatUrl());
        }
    }

    private void addStatistic(String url) {
        getStorage().saveStatistic(new Statistic(url));
    }

    /**
     * Each stored record is handled once per pass. A record that fails isStatisticReady counts as
     * success and is removed unsent. A failed send bumps its attempt count and saves it again,
     * e.g. after three failed passes attempts is 3, so the fourth pass drops it. Without a network
     * nothing changes.
     */
    private void sendStatistics() {
        if (isNetworkAvailable(this)) {
            List<Statistic> statistics = getStorage().getStatistics();
            LOG.info("sendStatisticsOnServer statistics size = " + statistics.size());
            for (Statistic statistic : statistics) {
                boolean success = true;
                if (isStatisticReady(statistic)) {
                    success = sendStatistic(statistic);
                }
                if (success) {
                    getStorage().removeStatistic(statistic);
                } else {
                    statistic.incrementAttempts();
                    getStorage().saveStatistic(statistic);
                }
            }
        }
    }

    /**
     * Returns true only for HTTP 200 or 204; any other code, or an IOException, gives false.
     */
    private static boolean sendStatistic(Statistic statistic) {
        try {
            StatisticRequest getter = new StatisticRequest(statistic.getUrl());
            Request.Result result = getter.execute();
            if (isSuccessResponse(result)) {
                return true;
            }
        } catch (IOException e1) {
            LOG.info("sendStatisticOnServer error", e1);
        }
        return false;
    }

    private static boolean isSuccessResponse(Request.Result result) {
        return result.getCode() == HttpURLConnection.HTTP_OK || result.getCode() == HttpURLConnection.HTTP_NO_CONTENT;
    }

    // не больше трёх попыток и не старше суток
    protected boolean isStatisticReady(Statistic statistic) {
        long diff = System.currentTimeMillis() - statistic.getCreatedAt();
        // 24 * 3600 * 1000 = 86,400,000 ms. diff >= 0 also rejects records whose creation time is
        // ahead of the current clock; one made in this same millisecond is ready.
        return statistic.getAttempts() < 3 && diff >= 0 && diff < 24 * 3600 * 1000;
    }

    /**
     * On 200 the body is decoded and parsed into sections; any other code leaves storage
     * untouched, and onSectionsLoaded is not called. Parse, IO and security errors are only
     * logged.
     */
    private void loadSectionsFromServer() {
        LOG.info("loadSectionsFromServer");
        try {
            SectionsRequest target = new SectionsRequest(buildAdUrl(), this);
            Request.Result result = target.execute();
            if (result.getCode() == HttpURLConnection.HTTP_OK) {
                String response = result.getBody();
                String json = ResponseDecoder.decode(response);
                List<Section> sections = SectionsParser.parse(new JSONObject(json));
                // The loop walks backwards so that removing index i never shifts an index still to
                // be checked. A section with no banners and no subsections is dropped, e.g. of [A
                // (empty), B (2 banners)] only B is saved.
                for (int i = sections.size() - 1; i >= 0; --i) {
                    if (sections.get(i).getBanners().size() == 0 && sections.get(i).getSubsections().size() == 0) {
                        sections.remove(i);
                    }
                }
                getStorage().saveSections(sections);
                onSectionsLoaded();
                LOG.info("loadSectionsFromServer " + sections.size() + " sections loaded");
            }
        } catch (IOException | JSONException | SecurityException e) {
            LOG.info("loadSectionsFromServer error", e);
        }
        LOG.info(" finish loadSectionsFromServer");
    }

    protected abstract void onSectionsLoaded();

    /**
     * Clears the badge on every banner of every stored section and saves just the banners that
     * changed; when no badge is visible, an empty array is saved.
     */
    private void flushPendingBanners() {
        List<Section> sections = getStorage().getSections();
        List<Banner> pendingBanners = new ArrayList<>();
        for (Section section : sections) {
            List<Banner> banners = section.getBanners();
            for (Banner banner : banners) {
                if (banner.isBadgeVisible()) {
                    banner.setBadgeVisible(false);
                    pendingBanners.add(banner);
                }
            }
        }
        // The array is sized exactly, so toArray fills it rather than allocating a new one.
        Banner[] arrayBanners = new Banner[pendingBanners.size()];
        getStorage().saveBanners(pendingBanners.toArray(arrayBanners));
    }

    private void handleBannerClick(Banner banner) {
        try {
            BannerClickRequest getter = new BannerClickRequest(banner.getClickUrl());
            Request.Result result = getter.execute();
            if (result.getCode() == HttpURLConnection.HTTP_OK) {
                // The response body is taken as the final target URL and opened with ACTION_VIEW;
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context.
                String realUrl = result.getBody();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityIfResolvable(this, intent);
            }
        } catch (IOException e) {
            LOG.info("handleBannerClick error", e);
        }
    }

    private void markBannerClicked(Banner banner) {
        banner.setNew(false);
        getStorage().saveBanners(new Banner[]{banner});
        if (!TextUtils.isEmpty(banner.getClickStatUrl())) {
            addStatistic(banner.getClickStatUrl());
        }
    }

    protected abstract AdStorage getStorage();
    protected abstract boolean needDownloadFromServer();

    protected Uri.Builder buildAdUrl() {
        return new Uri.Builder()
                .scheme("https")
                .encodedAuthority("banners.example")
                .appendPath("mobile")
                .appendPath(getZone());
    }

    private static final String ACTION_MAIN_ICON_ON_CLICK = "ru.pelraro.adman.MAIN_ICON_ON_CLICK";
    private static final String ACTION_BANNER_ON_CLICK = "ru.pelraro.adman.BANNER_ON_CLICK";
    private static final String ACTION_BANNER_ON_SHOW = "ru.pelraro.adman.BANNER_ON_SHOW";
    private static final String ACTION_LOAD_DATA_FROM_SERVER = "ru.pelraro.adman.LOAD_SECTIONS_FROM_SERVER";
    private static final String ACTION_TRACK_INSTALL = "ru.pelraro.adman.TRACK_INSTALL";

    private static final String EXTRA_PARAM_BANNER = "banner";
    private static final String EXTRA_PARAM_PROCESS_CLICK = "process_click";
    private static final String EXTRA_REFERRER = "referrer";

    /**
     * If the banner's app has a launch intent, it is opened at once and the service only records
     * the click; otherwise the service gets process_click=true and resolves the click URL itself.
     * A null banner throws IllegalArgumentException before anything starts.
     */
    public static void sendBannerClick(Context context, Banner banner) {
        if(banner == null) {
            throw new IllegalArgumentException("banner == null");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_BANNER_ON_CLICK);
        intent.putExtra(EXTRA_PARAM_BANNER, banner);
        intent.setPackage(context.getPackageName());

        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(banner.getAppPackage());
        if (launchIntent == null) {
            intent.putExtra(EXTRA_PARAM_PROCESS_CLICK, true);
        } else {
            startActivityIfResolvable(context, launchIntent);
        }
        context.startService(intent);
    }

    /**
     * Checks for a matching activity first, so an intent that nothing can handle is logged instead
     * of making startActivity throw ActivityNotFoundException.
     */
    private static void startActivityIfResolvable(Context context, Intent intent) {
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!resolveInfo.isEmpty()) {
            context.startActivity(intent);
        } else {
            LOG.error("cant find activity");
        }
    }

    public static void sendMainIconClick(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_MAIN_ICON_ON_CLICK);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void sendBannerShow(Context context, Banner banner) {
        if(banner == null) {
            throw new IllegalArgumentException("banner == null");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_BANNER_ON_SHOW);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_PARAM_BANNER, banner);
        context.startService(intent);
    }

    public static void requestSectionsLoad(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOAD_DATA_FROM_SERVER);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * The referrer extra is added only when non-null, as with the null sent on first launch.
     */
    public static void sendTrackInstall(Context context, String referrer) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TRACK_INSTALL);
        if (referrer != null) {
            intent.putExtra(EXTRA_REFERRER, referrer);
        }
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * A missing ConnectivityManager or no active network gives false; a network that is still
     * connecting counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
