/*
 * Returns the installation id. On the first call it creates a random UUID with the dashes removed,
 * giving 32 hex characters, and stores it in the default shared preferences under device_id.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The id of this installation: made once and kept in the default preferences.
 */
public class DeviceIdProvider {

    private static final String PREF_KEY_DEVICE_ID = "device_id";

    public synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString(PREF_KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            // apply writes in the background, but the in-memory preferences hold the new value at
            // once, so the next call reads it back.
            prefs.edit().putString(PREF_KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
