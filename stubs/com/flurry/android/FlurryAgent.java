package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics agent's SDK: records nothing off this machine. With logging enabled,
 * each event goes to the device log.
 */
public final class FlurryAgent {

    private static boolean sLogEnabled;

    private FlurryAgent() {
    }

    /**
     * Installs no uncaught-exception handler, unlike the real agent when capture is on.
     */
    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static void logEvent(String event, Map<String, String> params) {
        if (sLogEnabled) {
            Log.d("FlurryAgent", params == null ? event : event + " " + params);
        }
    }
}
