/*
 * Configures the shared promo service for the mail zone. It keeps an AdStorage created in onCreate
 * and lets the default preferences redirect the promo host. It also records in those preferences
 * when sections were last loaded, and needDownloadFromServer compares the current time against
 * that record.
 */
package ru.pelraro.adman;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import ru.pelraro.adman.storage.AdStorage;
import ru.pelraro.util.log.Log;

/**
 * The app's promo service. Sections are fetched at most once an hour; the promo host may be set
 * in the default preferences ru.pelraro.preference_scheme_adman and
 * ru.pelraro.preference_host_adman (host[:port]), as the other servers are.
 */
@Log.LogConfig(logLevel = Log.Level.V, logTag = "AdmanService")
public class AdmanService extends BaseAdmanService {

    private static final String ZONE = "mail";
    private static final String PREF_HOST = "ru.pelraro.preference_host_adman";
    private static final String PREF_SCHEME = "ru.pelraro.preference_scheme_adman";
    private static final String PREF_LAST_LOAD = "adman_sections_loaded_at";
    /**
     * 60 * 60 * 1000 ms is 3,600,000 ms, one hour.
     */
    private static final long RELOAD_INTERVAL = 60 * 60 * 1000;

    private AdStorage mStorage;

    @Override
    public void onCreate() {
        super.onCreate();
        // The storage is created only here, so getStorage returns null until onCreate has run.
        mStorage = new AdStorage(this);
    }

    @Override
    protected String getZone() {
        return ZONE;
    }

    @Override
    protected Uri.Builder buildAdUrl() {
        Uri.Builder builder = super.buildAdUrl();
        // Without a host preference, the base class's URL is used unchanged, and the scheme
        // preference is then ignored. When only the host is set, the scheme defaults to https.
        String host = getPreferences().getString(PREF_HOST, null);
        if (host != null) {
            // encodedAuthority takes the value as it is, so a host:port value keeps its port.
            builder.scheme(getPreferences().getString(PREF_SCHEME, "https")).encodedAuthority(host);
        }
        return builder;
    }

    @Override
    protected void onSectionsLoaded() {
        // Stores wall-clock time, which needDownloadFromServer subtracts from the current time.
        getPreferences().edit().putLong(PREF_LAST_LOAD, System.currentTimeMillis()).apply();
    }

    @Override
    protected AdStorage getStorage() {
        return mStorage;
    }

    @Override
    protected boolean needDownloadFromServer() {
        long sinceLastLoad = System.currentTimeMillis() - getPreferences().getLong(PREF_LAST_LOAD, 0);
        // A negative gap means the clock went back since the last load, and it forces a reload.
        // Example: stored 1,000,000 and now 2,800,000 gives 1,800,000, under the interval, so
        // false. A service that has never loaded reads 0, so the gap is the whole current time and
        // the result is true.
        return sinceLastLoad < 0 || sinceLastLoad > RELOAD_INTERVAL;
    }

    private SharedPreferences getPreferences() {
        // The preferences are fetched on each call, not cached.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
