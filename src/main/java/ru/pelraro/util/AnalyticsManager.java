/*
 * Holds the build's Flurry and HockeyApp keys and wraps the calls screens make: a Flurry session
 * started and ended per context, a HockeyApp update check per activity, and one-time events whose
 * sent state lives in the default shared preferences.
 */
package ru.pelraro.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

import net.hockeyapp.android.UpdateManager;

/**
 * The analytics and crash-reporting keys of this build, and the calls screens make to them.
 */
public class AnalyticsManager {

    /**
     * The keys one build uses for the two services.
     */
    public static class AppBuild {
        public final String flurryApiKey;
        public final String hockeyAppId;

        AppBuild(String flurryApiKey, String hockeyAppId) {
            this.flurryApiKey = flurryApiKey;
            this.hockeyAppId = hockeyAppId;
        }
    }

    /** Placeholders: both services are stand-ins here. */
    public static final AppBuild currentBuild = new AppBuild("flurry-api-key", "hockeyapp-app-id");

    private static final String PREF_TRACKED_PREFIX = "analytics_tracked_";

    public static void startSession(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    /**
     * Registers the activity with HockeyApp's UpdateManager under the build's app id.
     */
    public static void checkForUpdates(Activity activity) {
        UpdateManager.register(activity, currentBuild.hockeyAppId);
    }

    /**
     * Logs the event the first time only; the preferences remember it was sent.
     */
    public static void trackEventOnce(Context context, String event) {
        // The flag key is the prefix plus the event name, e.g. "login" is stored under
        // "analytics_tracked_login"; apply() writes it in the background.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean(PREF_TRACKED_PREFIX + event, false)) {
            FlurryAgent.logEvent(event);
            prefs.edit().putBoolean(PREF_TRACKED_PREFIX + event, true).apply();
        }
    }
}
