package ru.pelraro.android.mytracker;

import android.content.Context;

/**
 * Stand-in for the install tracker's entry point: tracks nothing off this machine, so setup is a
 * no-op.
 */
public final class b_2 {

    private b_2() {
    }

    /** Turns the tracker's debug output on or off. */
    public static void a(boolean debug) {
    }

    /** Starts the tracker for the app key with the given settings. */
    public static void a(String appKey, e_2 tracker, Context context) {
    }
}
