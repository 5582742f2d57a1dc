/*
 * Builds an AdvertisingContent graph from a server JSON response: a list of banners with their
 * per-action statistic URLs, the display settings, and three URLs used to report failures.
 * createContent is the entry point. It reads the "banners" array, then the "settings" object, then
 * the "statistics" object, and each child gets a back-reference to the same content object. A
 * missing required key or an unusable value ends the parse with an exception, and no partial
 * content is returned. The factory also wraps stored statistic URLs in AdvertisingUrl objects,
 * optionally filtered by action type, and holds no per-call state.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.internal.util.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.util.log.Log;

public class AdvertisingFactory {
    private static final Log LOG = Log.getLog(AdvertisingFactory.class);

    /**
     * Keys
     */
    public static final String KEY_INFO = "mgslist";

    /**
     * Keys inside each element of the banners array. call-to-action names a nested object whose
     * color key is read, and statistics names an array of objects keyed by url and type.
     */
    public static final String KEY_BANNERS = "banners";
    public static final String KEY_BANNERS_TITLE = "title";
    public static final String KEY_BANNERS_DESCRIPTION = "description";
    public static final String KEY_BANNERS_RATING = "rating";
    public static final String KEY_BANNERS_TYPE = "type";
    public static final String KEY_BANNERS_COLOR = "color";
    public static final String KEY_BANNERS_CALL_TO_ACTION = "call-to-action";
    public static final String KEY_BANNERS_URL_SCHEME = "urlscheme";
    public static final String KEY_BANNERS_MEDIATION = "mediation";
    public static final String KEY_BANNERS_ICON = "icon";
    public static final String KEY_BANNERS_TRACK_LINK = "trackingLink";
    public static final String KEY_BANNERS_STATISTICS = "statistics";
    public static final String KEY_BANNERS_STATISTICS_URL = "url";
    public static final String KEY_BANNERS_STATISTICS_TYPE = "type";
    public static final String KEY_BANNERS_EXTERNAL_ID = "extern_id";
    public static final String KEY_BANNERS_CAN_BE_CLOSE = "can_be_closed";

    /**
     * Keys of the settings object. createSettings requires every one of them except
     * allowed_folders, which falls back to ALL when absent.
     */
    public static final String KEY_SETTINGS = "settings";
    public static final String KEY_SETTINGS_INTERVAL = "interval";
    public static final String KEY_SETTINGS_FIRST = "first";
    public static final String KEY_SETTINGS_ALLOWED_FOLDERS = "allowed_folders";
    public static final String KEY_SETTING_NEED_BOLD_TITLE = "bold_title";
    public static final String KEY_SETTING_MIN_LETTERS_FOR_INJECTION = "min_letters_for_injection";
    public static final String KEY_SETTINGS_BANNER_TTL  = "banners_ttl";
    public static final String KEY_SETTINGS_CLOSE_DURATION = "close_duration";
    public static final String KEY_SETTINGS_PREFETCH_BEFORE = "prefetch_before";
    public static final String KEY_SETTINGS_DISABLE_FOREGROUND_RELOAD = "disable_foreground_reload";

    /**
     * Keys of the top-level statistics object, each holding one failure-report URL string, and all
     * three are required.
     */
    public static final String KEY_STATISTICS = "statistics";
    public static final String KEY_STATISTICS_INJECT_FAIL = "inject_fail";
    public static final String KEY_STATISTICS_REQUEST_TIMEOUT = "request_timeout_fail";
    public static final String KEY_STATISTICS_EXTERNAL_PROVIDER = "external_provider_error";


    /**
     * Shared instance, created on the first getInstance call and returned unchanged afterwards.
     */
    private static AdvertisingFactory sFactory;

    public static AdvertisingFactory getInstance() {
        if (sFactory == null) {
            sFactory = new AdvertisingFactory();
        }
        return sFactory;
    }

    /**
     * Banners are parsed first, so an empty or malformed banner array fails before settings or
     * statistics are read. Beyond JSONException and PostExecuteException, an unknown enum name in
     * the JSON surfaces as an unchecked IllegalArgumentException from valueOf.
     */
    public AdvertisingContent createContent(Context context, JSONObject jsonObject) throws JSONException, ServerCommandBase.PostExecuteException {
        AdvertisingContent content = new AdvertisingContent();
        content.setAdvertisingBanners(createBannerList(context, content, jsonObject.getJSONArray(KEY_BANNERS)));
        content.setAdvertisingSettings(createSettings(content, jsonObject.getJSONObject(KEY_SETTINGS)));
        content.setAdvertisingStatistic(createStatistic(content, jsonObject.getJSONObject(KEY_STATISTICS)));
        // The id is the constant 1, so every parsed content carries the same identifier.
        content.setId(1L);
        return content;
    }

    /**
     * Keeps the banner's statistics whose action type equals the requested one and wraps each URL,
     * in collection order. For example, a banner with two statistics of one type and one of
     * another yields two URLs for the first type, and an empty list for a type it lacks.
     */
    public List<AdvertisingUrl> getTrackingUrlsByActionType(AdvertisingBanner banner,
                                                            final AdvertisingBannerStatistic.ActionType actionType) {
        return filter(banner.getStatistic(), new Predicate<AdvertisingBannerStatistic>() {
            @Override
            public boolean apply(AdvertisingBannerStatistic input) {
                return input.getActionType().equals(actionType);
            }
        });
    }

    /**
     * All three URL keys are required, and getString fails with JSONException when any is absent.
     */
    private AdvertisingStatistic createStatistic(AdvertisingContent content, JSONObject jsonObject) throws JSONException {
        AdvertisingStatistic statistic = new AdvertisingStatistic();
        statistic.setInjectFailUrl(jsonObject.getString(KEY_STATISTICS_INJECT_FAIL));
        statistic.setRequestTimeoutUrl(jsonObject.getString(KEY_STATISTICS_REQUEST_TIMEOUT));
        statistic.setExternalProviderErrorUrl(jsonObject.getString(KEY_STATISTICS_EXTERNAL_PROVIDER));
        statistic.setAdvertisingContent(content);
        return statistic;
    }

    /**
     * Keeps array order. Unlike the banner list, an empty statistics array is accepted and gives
     * an empty collection.
     */
    private Collection<AdvertisingBannerStatistic> createBannerStatistics(AdvertisingBanner banner, JSONArray bannerStatisticsArray) throws JSONException {
        Collection<AdvertisingBannerStatistic> bannerStatistics = new ArrayList<AdvertisingBannerStatistic>();
        for (int i = 0; i < bannerStatisticsArray.length(); i++) {
            bannerStatistics.add(createBannerStatistic(banner, bannerStatisticsArray.getJSONObject(i)));
        }
        return bannerStatistics;
    }

    /**
     * Every banner key read here is required. The only value taken from the nested call-to-action
     * object is its color.
     */
    private AdvertisingBanner createBanner(Context context, AdvertisingContent content, JSONObject bannerJson) throws JSONException {
        AdvertisingBanner banner = new AdvertisingBanner();
        banner.setCanBeClosed(bannerJson.getBoolean(KEY_BANNERS_CAN_BE_CLOSE));

        JSONObject callToActionObject = bannerJson.getJSONObject(KEY_BANNERS_CALL_TO_ACTION);
        banner.setCallToActionColor(callToActionObject.getString(KEY_BANNERS_COLOR));

        banner.setMediation(bannerJson.getString(KEY_BANNERS_MEDIATION));
        banner.setTitle(bannerJson.getString(KEY_BANNERS_TITLE));
        banner.setDescription(bannerJson.getString(KEY_BANNERS_DESCRIPTION));
        banner.setExternId(bannerJson.getString(KEY_BANNERS_EXTERNAL_ID));
        banner.setUrlScheme(bannerJson.getString(KEY_BANNERS_URL_SCHEME));
        banner.setRating(bannerJson.getDouble(KEY_BANNERS_RATING));
        // The type text is upper-cased with Locale.US before valueOf, so JSON casing does not
        // matter and the result does not depend on the device locale's case rules. A name with no
        // matching constant throws IllegalArgumentException.
        banner.setBannerType(AdvertisingBanner.BannerType.valueOf(bannerJson
                .getString(KEY_BANNERS_TYPE).toUpperCase(Locale.US)));
        banner.setIconUrl(bannerJson.getString(KEY_BANNERS_ICON));
        banner.setTrackLink(bannerJson.getString(KEY_BANNERS_TRACK_LINK));
        // The banner is created before its statistics so that each statistic can point back at it.
        banner.setStatistic(createBannerStatistics(banner, bannerJson.getJSONArray(KEY_BANNERS_STATISTICS)));
        banner.setAdvertisingContent(content);
        // extern_id is used as a package name. When that package is installed, the close timestamp
        // is set to now, otherwise to 0.
        banner.setCloseTimestamp(isAppAlreadyInstalled(context, banner.getExternId())? System.currentTimeMillis() : 0);
        return banner;
    }

    /**
     * Asks PackageManager for the package with no flags. Only NameNotFoundException is treated as
     * "not installed", and any other exception propagates.
     */
    private boolean isAppAlreadyInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Upper-cases with Locale.US and maps to an enum constant. A null value or an unknown name
     * throws IllegalArgumentException.
     */
    private AdvertisingSettingsImpl.AllowedFolders createAllowedFolders(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Incorrect argument. value == null");
        }return AdvertisingSettingsImpl.AllowedFolders.valueOf(value.toUpperCase(Locale.US));
    }

    /**
     * The default applies only when the key is absent. A present but unrecognised value still
     * throws in createAllowedFolders.
     */
    private AdvertisingSettingsImpl.AllowedFolders getAllowedFolders(JSONObject jsonObject, AdvertisingSettingsImpl.AllowedFolders defaultValue) throws JSONException {
        if (jsonObject.has(KEY_SETTINGS_ALLOWED_FOLDERS)) {
            return createAllowedFolders(jsonObject.getString(KEY_SETTINGS_ALLOWED_FOLDERS));
        }
        return defaultValue;
    }

    /**
     * lastRefresh is stamped with the parse time, not taken from the JSON.
     */
    private AdvertisingSettingsImpl createSettings(AdvertisingContent content, JSONObject jsonObject) throws JSONException {
        AdvertisingSettingsImpl settings = new AdvertisingSettingsImpl();
        settings.setFirstBannerPosition(jsonObject.getInt(KEY_SETTINGS_FIRST));
        settings.setInterval(jsonObject.getInt(KEY_SETTINGS_INTERVAL));
        settings.setNeedBoldTitle(jsonObject.getBoolean(KEY_SETTING_NEED_BOLD_TITLE));
        settings.setLetterInjectionMin(jsonObject.getInt(KEY_SETTING_MIN_LETTERS_FOR_INJECTION));
        settings.setAllowedFolders(getAllowedFolders(jsonObject, AdvertisingSettingsImpl.AllowedFolders.ALL));
        // banners_ttl is read with getInt although the setting stores a long, so values beyond int
        // range fail here.
        settings.setBannerTtl(jsonObject.getInt(KEY_SETTINGS_BANNER_TTL));
        settings.setCloseTimeout(jsonObject.getLong(KEY_SETTINGS_CLOSE_DURATION));
        settings.setPrefetch(jsonObject.getInt(KEY_SETTINGS_PREFETCH_BEFORE));
        // The JSON carries a disable flag, which is inverted so that true from the server means
        // reload is off.
        settings.setForegroundReloadEnabled(!jsonObject.getBoolean(KEY_SETTINGS_DISABLE_FOREGROUND_RELOAD));
        settings.setLastRefresh(System.currentTimeMillis());
        settings.setAdvertisingContent(content);
        return settings;
    }

    /**
     * Like the banner type, the action type is upper-cased with Locale.US before valueOf.
     */
    private AdvertisingBannerStatistic createBannerStatistic(AdvertisingBanner banner, JSONObject statisticJson) throws JSONException {
        AdvertisingBannerStatistic statistic = new AdvertisingBannerStatistic();
        statistic.setStatisticUrl(statisticJson.getString(KEY_BANNERS_STATISTICS_URL));
        statistic.setActionType(AdvertisingBannerStatistic.ActionType.valueOf(statisticJson
                .getString(KEY_BANNERS_STATISTICS_TYPE).toUpperCase(Locale.US)));
        statistic.setBanner(banner);
        return statistic;
    }

    /**
     * An empty array is rejected before any element is parsed, so content always holds at least
     * one banner.
     */
    private List<AdvertisingBanner> createBannerList(Context context, AdvertisingContent content, JSONArray bannersArray) throws JSONException, ServerCommandBase.PostExecuteException {
        if (bannersArray.length() == 0) {
            throw new ServerCommandBase.PostExecuteException("Advertising banners not found");
        }
        List<AdvertisingBanner> banners = new ArrayList<AdvertisingBanner>();
        for (int i = 0; i < bannersArray.length(); i++) {
            banners.add(createBanner(context, content, bannersArray.getJSONObject(i)));
        }
        return banners;
    }

    /**
     * Maps each matching statistic to an AdvertisingUrl, preserving source order, and returns a
     * new list.
     */
    private List<AdvertisingUrl> filter(Collection<AdvertisingBannerStatistic> source, Predicate<AdvertisingBannerStatistic> predicate) {
        List<AdvertisingUrl> result = new ArrayList<AdvertisingUrl>();
        for (AdvertisingBannerStatistic statistic : source) {
            if (predicate.apply(statistic)) {
                result.add(createUrl(statistic.getStatisticUrl()));
            }
        }
        return result;
    }

    /**
     * Wraps the string as given, with no validation or trimming.
     */
    public AdvertisingUrl createUrl(String urlString) {
        AdvertisingUrl url = new AdvertisingUrl();
        url.setUrl(urlString);
        return url;
    }

    /**
     * One AdvertisingUrl per argument, in argument order. Calling it with no arguments returns an
     * empty list.
     */
    public Collection<AdvertisingUrl> createCollection(String...urls) {
        List<AdvertisingUrl> collection = new ArrayList<AdvertisingUrl>();
        for (String urlString : urls) {
            collection.add(createUrl(urlString));
        }
        return collection;
    }
}
