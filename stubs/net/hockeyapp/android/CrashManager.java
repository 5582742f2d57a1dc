package net.hockeyapp.android;

import android.content.Context;

/**
 * Stand-in for the crash reporting SDK's crash manager: keeps no crash reports and sends none off
 * this machine, so there is never anything to report.
 */
public final class CrashManager {

    private CrashManager() {
    }

    /** Looks for crash reports to send. */
    public static void a(Context context, String appId, CrashManagerListener listener) {
    }
}
