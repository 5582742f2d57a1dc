package net.hockeyapp.android;

import android.app.Activity;

/**
 * Stand-in for the crash reporting SDK's activity registration: reaches no server, so it does
 * nothing.
 */
public final class b_2 {

    private b_2() {
    }

    public static void a(Activity activity, CrashManagerListener listener) {
    }
}
