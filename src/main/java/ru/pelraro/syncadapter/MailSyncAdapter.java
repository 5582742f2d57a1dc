/*
 * Syncs one account's contacts from the mail server when Android runs a sync for it. onPerformSync
 * hands the account to syncAccount, which rebuilds a mailbox profile from the account name and its
 * stored "type" user data, then asks the account manager whether the login is unauthorized. An
 * authorized account gets one server command. When that command finishes with an OK result holding
 * a contact list, the contacts go to the local store, and their photos are synced too if the photo
 * setting is on. Unauthorized accounts are skipped with no request.
 */
package ru.pelraro.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "SyncAdapter")
public class MailSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final Log log = Log.getLog(MailSyncAdapter.class);
    private final Context context;

    public MailSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // The extras bundle, authority, provider client and SyncResult are ignored, so nothing is
        // reported back to the sync framework.
        syncAccount(account);
    }

    private void syncAccount(final Account account) {
        final MailboxProfile profile = new MailboxProfile(account.name, null);
        String type = AccountManager.get(context).getUserData(account, "type");
        // A missing or empty "type" falls back to the default type; any other stored string is
        // passed to Type.valueOf as is.
        profile.setType(TextUtils.isEmpty(type) ? Authenticator.Type.getDefault() : Authenticator.Type.valueOf(type));
        MailboxContext mailboxContext = new BaseMailboxContext(profile);
        final boolean isUnauthorized = MailboxProfile.isUnauthorized(mailboxContext.getProfile().getLogin(), AccountManager.get(getContext()));
        if (!isUnauthorized) {
            CompositeCommand.createRequest(context, mailboxContext,
                    new ServerCommand(context, new MailboxContextHolder(mailboxContext)) {
                        @Override
                        protected void onDone() {
                            super.onDone();
                            // Contacts are stored only when the status is OK and the list is
                            // non-null; an empty list still reaches ContactsStore, and photos sync
                            // only after the contacts are stored.
                            if (statusOK(getResult()) && getOkData(getResult()).getContacts() != null) {
                                final List<Contact> contacts = getOkData(getResult()).getContacts();
                                new ContactsStore(mContext, account.name, contacts).sync();
                                if (BaseSettingsActivity.isPhotoSyncEnabled(mContext)) {
                                    new ContactPhotoSync(mContext, account, contacts).sync();
                                }
                            }
                        }
                    }).execute();

        }
    }
}
