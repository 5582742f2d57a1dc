/*
 * Reads a per-account name from the default shared preferences, keyed by the account's login.
 */
package ru.pelraro.mailapp;

import android.content.Context;
import android.preference.PreferenceManager;

public class AccountPhoneSettingsActivity {

    /**
     * The name sent with the account's phone requests; the login until one is set
     * (BaseSettingsActivity.clearAccountSettings drops it with the account).
     */
    public static String getUserName(Context context, String account) {
        // A missing key falls back to the login itself, so account "user1" with no name set reads
        // back "user1".
        return PreferenceManager.getDefaultSharedPreferences(context).getString("prefs_key_user_name_" + account, account);
    }
}
