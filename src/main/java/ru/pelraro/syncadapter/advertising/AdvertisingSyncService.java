/*
 * Hands the advertising sync adapter's binder to the Android sync framework, building one adapter
 * per process and reusing it across service instances.
 */
package ru.pelraro.syncadapter.advertising;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "AdvertisingSyncService")
public class AdvertisingSyncService extends Service {

    private final static Log log = Log.getLog(AdvertisingSyncService.class);
    private final static Object lock = new Object();
    private static AdvertisingSyncAdapter mSyncAdapter = null;

    @Override
    public void onCreate() {
        // The adapter is static and shared by every service instance, so creation is locked and
        // happens once.
        synchronized (lock) {
            if (mSyncAdapter == null) {
                mSyncAdapter = new AdvertisingSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }

}
