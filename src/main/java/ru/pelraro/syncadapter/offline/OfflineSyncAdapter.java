/*
 * Each sync request runs one OfflineSyncCommand on the background thread
 * AbstractThreadedSyncAdapter provides, with a mailbox context built from the account name alone.
 */
package ru.pelraro.syncadapter.offline;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.OfflineSyncCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * The sync of the "com.my.mailbox.offline" authority, which the data manager asks for after each
 * mark or move: sends the account's changes made in the store to the server.
 */
public class OfflineSyncAdapter extends AbstractThreadedSyncAdapter {

    public OfflineSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // Only the account name goes into the profile, with null as MailboxProfile's second
        // argument.
        new OfflineSyncCommand(getContext(), new BaseMailboxContext(new MailboxProfile(account.name, null))).execute();
    }
}
