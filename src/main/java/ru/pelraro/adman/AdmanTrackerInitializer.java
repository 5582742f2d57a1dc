/*
 * Runs tracker setup on construction, then on the first launch records a "first_launch" flag in
 * default SharedPreferences and asks BaseAdmanService to track the install.
 */
package ru.pelraro.adman;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.pelraro.adman.storage.AdStorage;
import ru.pelraro.android.mytracker.b_2;
import ru.pelraro.android.mytracker.e_2;
import ru.pelraro.util.log.Log;

public class AdmanTrackerInitializer {

    private final static Log LOG = Log.getLog(AdmanApplication.class);

    private final Context context;
    private final AdStorage storage;

    public AdmanTrackerInitializer(Context context, String appKey, e_2 tracker){
        this.context = context;
        storage = new AdStorage(context);
        initTracker(appKey, tracker);
        // The flag defaults to true, so it reads true until markLaunched stores false; later
        // constructions skip the install request.
        if(isFirstLaunch()){
            markLaunched();
        }
    }

    private boolean isFirstLaunch() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_launch", true);
    }

    private void markLaunched() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("first_launch", false).commit();
        // The flag is committed before the request, and the referrer is null because none is known
        // here.
        BaseAdmanService.sendTrackInstall(context, null);
    }

    private void initTracker(String appKey, e_2 t) {
        b_2.a(true);
        b_2.a(appKey, t, context);
    }

    public static e_2 createTracker() {
        e_2 tracker = new e_2();
        tracker.a(true);
        return tracker;
    }
}
