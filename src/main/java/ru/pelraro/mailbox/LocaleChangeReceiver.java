/*
 * Whenever a broadcast arrives, rewrites the "subscript" preference with the localized
 * default_subscript text, filled in with the short app name. A true subscript_changed flag skips
 * the rewrite, so a subscript the user has changed is kept.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.my.mail.R;

public class LocaleChangeReceiver extends BroadcastReceiver {

    public LocaleChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(!preferences.getBoolean("subscript_changed", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("subscript", context.getString(R.string.default_subscript, context.getString(R.string.app_name_short)));
            editor.commit();
        }
    }
}
