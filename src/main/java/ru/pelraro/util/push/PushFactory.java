/*
 * Builds the push pieces: a transport tied to the device push service, and a DefaultPushUpdater.
 * The updater is wired to that transport, a FlurryStateReporter and a history kept in the default
 * shared preferences. The transport has to exist first, since createUpdater takes it as an
 * argument. createLicenceInfo gives null, so callers must handle a missing licence.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.pelraro.util.LicenceInfo;

/**
 * Makes the push parts of this build: the transport to the device's push service, the updater
 * that keeps the registration in line, and the licence of the push component (none here).
 */
public class PushFactory {

    public PushMessagesTransport createTransport(Context context) {
        return new PushMessagesTransport(context);
    }

    public PushUpdater createUpdater(Context context, PushMessagesTransport transport) {
        // Each call builds a new history object, but they all read and write the same preference
        // key, so the recorded state outlives any one updater.
        return new DefaultPushUpdater(context, transport, new FlurryStateReporter(), new PreferencesPushHistory(context));
    }

    public LicenceInfo createLicenceInfo(Context context) {
        return null;
    }

    /**
     * Whether push was available at the last update, in the default preferences.
     */
    private static class PreferencesPushHistory implements DefaultPushUpdater.PushHistory {

        private static final String PREF_AVAILABLE = "push_was_available";

        private final SharedPreferences mPreferences;

        PreferencesPushHistory(Context context) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public boolean hasRecord() {
            // contains tells "never stored" apart from "stored false", which wasAvailableLastTime
            // alone cannot, since it defaults to false.
            return mPreferences.contains(PREF_AVAILABLE);
        }

        @Override
        public void storeCurrentState(boolean wasAvailable) {
            // commit writes synchronously, so the state is saved before the method returns.
            mPreferences.edit().putBoolean(PREF_AVAILABLE, wasAvailable).commit();
        }

        @Override
        public boolean wasAvailableLastTime() {
            return mPreferences.getBoolean(PREF_AVAILABLE, false);
        }
    }
}
