/*
 * Application base that, in onCreate, sets up tracking through AdmanTrackerInitializer with the
 * subclass's app key and the tracker from createTracker, which subclasses may override to
 * configure it.
 */
package ru.pelraro.adman;

import android.app.Application;

import ru.pelraro.android.mytracker.e_2;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "AdmanApplication")
public abstract class AdmanApplication extends Application {

    private AdmanTrackerInitializer initializer;

    @Override
    public void onCreate() {
        initializer = new AdmanTrackerInitializer(this, getAppKey(), createTracker());
    }

    /**
     * Позволяет сконфигурировать трекер
     * @return настроенный трекер myTracker
     */
    protected e_2 createTracker() {
        return AdmanTrackerInitializer.createTracker();
    }

    protected abstract String getAppKey();
}
