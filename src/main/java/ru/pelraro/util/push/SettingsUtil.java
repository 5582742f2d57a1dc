/*
 * Builds server commands for account push settings and runs them on AsyncCommandRunner. Every
 * completion writes send_push_settings_fail as the opposite of the command's OK status, then
 * passes the command to the caller's callback. Enabling runs PushSettingsCommand for all accounts.
 * Disabling, and dropping one account, run SavePushSettingsCommand with enabled false and the
 * token the app's transport holds when the command is built.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.PushSettingsCommand;
import ru.pelraro.mailbox.cmd.server.SavePushSettingsCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Sends the push settings of accounts to the server with this install's push token. Whether the
 * last send failed is kept in the default preference "send_push_settings_fail", so that the next
 * push sends them again.
 */
@Log.LogConfig(logLevel = Log.Level.W, logTag = "SettingsUtil")
public class SettingsUtil {

    private static final Log LOG = Log.getLog(SettingsUtil.class);

    /**
     * Push on registers the mail filter for push first (PushSettingsCommand); push off only saves
     * the settings. The listener may be null.
     */
    public static void sendSettingsAllAccounts(Context context, boolean enabled, AsyncCommandRunner.CommandCallback listener) {
        List<MailboxProfile> profiles;
        try {
            // If the account table cannot be read, nothing is sent, send_push_settings_fail keeps
            // its old value and the listener is never called.
            profiles = MailContentProvider.getAccountDao(context).queryForAll();
        } catch (SQLException e) {
            LOG.warn("no accounts to send push settings for: " + e);
            return;
        }
        // The cast means the application must be a MailApplication; createSaveCommand relies on
        // the same.
        MailboxContext mailboxContext = ((MailApplication) context.getApplicationContext()).getMailboxContext();
        send(context, enabled ? new PushSettingsCommand(context, mailboxContext, profiles)
                : createSaveCommand(context, mailboxContext, false, profiles), listener);
    }

    /**
     * Tells the server to send no more pushes for the account.
     */
    public static void unregisterAccount(Context context, MailboxProfile profile) {
        // The command gets a context built from this profile alone rather than the application's
        // mailbox context, while the token is still the app's current one.
        send(context, createSaveCommand(context, new BaseMailboxContext(profile), false, Collections.singletonList(profile)), null);
    }

    private static MailCommand<?, ?> createSaveCommand(Context context, MailboxContext mailboxContext, boolean enabled, List<MailboxProfile> profiles) {
        // The token is read when the command is built, not when it runs, and a null token goes
        // into the settings as it is.
        String token = ((MailApplication) context.getApplicationContext()).getPushTransport().getToken();
        return new SavePushSettingsCommand(context, new MultiAccountSettings(mailboxContext, context, enabled, token, profiles));
    }

    private static void send(final Context context, MailCommand<?, ?> command, final AsyncCommandRunner.CommandCallback listener) {
        AsyncCommandRunner.getInstance().execute(command, new AsyncCommandRunner.CommandCallback() {
            @Override
            public void onCommandComplete(MailCommand command) {
                // The flag is overwritten on every completion, so a later success clears an
                // earlier failure.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("send_push_settings_fail", !ServerCommandBase.statusOK(command.getResult())).commit();
                // The caller's listener runs after the commit, so it already sees the updated
                // flag.
                if (listener != null) {
                    listener.onCommandComplete(command);
                }
            }
        });
    }
}
