/*
 * Static reads of the sign-up record from preferences the caller passes in; the private
 * constructor stops instances.
 */
package ru.pelraro.registration;

import android.content.SharedPreferences;

/**
 * What is kept about signing up through the app.
 */
public final class Statistic {

    private Statistic() {
    }

    /**
     * Whether an account was registered from this app; false until then.
     */
    public static boolean getRegistrationFlag(SharedPreferences preferences) {
        return preferences.getBoolean("registration_flag", false);
    }
}
