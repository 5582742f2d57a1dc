/*
 * One MailSyncAdapter is shared by all instances of this service through a static field. It is
 * created under a lock on the first onCreate, and onBind hands its binder to the sync manager.
 */
package ru.pelraro.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the contacts sync adapter for the platform's sync manager.
 */
public class MailSyncService extends Service {

    private static final Object lock = new Object();
    private static MailSyncAdapter mSyncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (mSyncAdapter == null) {
                mSyncAdapter = new MailSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having set the adapter, which the platform calls before any onBind.
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
