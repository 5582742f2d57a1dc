/*
 * Sync adapter whose every run just executes an AdvertisingSyncCommand with the adapter's context,
 * whatever account or authority the run was started for.
 */
package ru.pelraro.syncadapter.advertising;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.AdvertisingSyncCommand;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "AdvertisingSyncAdapter")
public class AdvertisingSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final Log log = Log.getLog(AdvertisingSyncAdapter.class);

    public AdvertisingSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // The account, extras, provider and SyncResult go unused, so the framework gets no errors
        // or statistics from this run.
        new AdvertisingSyncCommand(getContext()).execute();
    }
}
