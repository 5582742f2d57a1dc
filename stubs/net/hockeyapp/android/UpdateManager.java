package net.hockeyapp.android;

import android.app.Activity;

/**
 * Stand-in for the crash reporting SDK's update check: there is no distribution server to ask,
 * so no newer build is ever offered.
 */
public final class UpdateManager {

    private UpdateManager() {
    }

    /**
     * Empty here, unlike the SDK's register, which asks its server for a newer build.
     */
    public static void register(Activity activity, String appId) {
    }
}
