/*
 * Bodies are empty: nothing is sent, unlike the real SDK.
 */
package com.appsflyer;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the attribution SDK: sends nothing off this machine, so every call is a no-op.
 */
public final class AppsFlyerLib {

    private AppsFlyerLib() {
    }

    /** Sets the developer key. */
    public static void c(String key) {
    }

    public static void b(boolean enabled) {
    }

    /** Hands over the device's info to go with the attribution. */
    public static void b(Map<String, String> deviceInfo) {
    }

    /** Starts tracking for the app. */
    public static void a(Context context) {
    }

    public static void a(boolean debug) {
    }
}
