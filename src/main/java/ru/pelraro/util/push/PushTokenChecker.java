/*
 * An IntentService that compares the local push token with the one the server holds, and asks for
 * a new registration when they differ. Each outcome is logged through FlurryStateReporter. The
 * nested RegistrationListener follows transport events: it schedules a repeating alarm when
 * registration succeeds and cancels it on unregistration. That alarm delivers the intents this
 * service handles.
 */
package ru.pelraro.util.push;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.my.mail.R;

import java.io.IOException;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.server.CheckPushTokenCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "PushTokenChecker")
public class PushTokenChecker extends IntentService {

    private static final Log LOG = Log.getLog(PushTokenChecker.class);

    public PushTokenChecker() {
        super("PushTokenChecker");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        FlurryStateReporter stateReporter = new FlurryStateReporter();

        MailApplication app = (MailApplication)getApplicationContext();
        PushMessagesTransport pushTransport = app.getPushTransport();
        try {
            boolean wasRegistered = pushTransport.isRegistered();
            // The server is queried only when the transport is registered and a network is
            // available. The else branch covers three cases alike: not registered, no network, and
            // a matching token.
            if(wasRegistered && NetworkUtils.isNetworkAvailable(app) && !isSameTokenStoredOnServer()) {
                if(pushTransport.register()) {
                    stateReporter.onRegisteredAfterTokenCheck();
                    stateReporter.onCheckComplete("New registration requested");
                } else {
                    stateReporter.onCheckComplete("New registration requested, but was declined");
                }
            } else {
                stateReporter.onCheckComplete("Tokens are equal");
            }
        } catch (IOException ex) {
            // Cancellation and non-OK results from the server check reach this point as
            // IOException, and their message is logged after "Fail: ".
            stateReporter.onCheckComplete("Fail: "+ex.getMessage());
        }
    }

    /**
     * Runs CheckPushTokenCommand synchronously. The command's status is checked before getOkData
     * is read.
     */
    private boolean isSameTokenStoredOnServer() throws IOException {
        CheckPushTokenCommand command = new CheckPushTokenCommand(getApplicationContext());
        CommandResult result = command.execute();

        if(command.isCancelled()) {
            throw new IOException("Cancelled");
        }

        if(!ServerCommandBase.statusOK(result)) {
            throw new IOException("Execution failed");
        }

        return command.getOkData(result).isSameToken();
    }

    /**
     * Starts periodical token checking.
     * @param context context used to schedule the check.
     */
    private static void startChecking(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The first check fires one interval after scheduling and then repeats at that interval.
        // ELAPSED_REALTIME does not wake the device, so a check that falls due during sleep runs
        // once the device is awake.
        long delay = BaseSettingsActivity.getPushTokenCheckInterval(context);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, delay, getCheckPendingIntent(context));
    }
    /**
     * Stops periodical token checking.
     * @param context context used to cancel the check.
     */
    private static void cancelChecking(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getCheckPendingIntent(context));
    }
    private static PendingIntent getCheckPendingIntent(Context context) {
        // The same action and component, request code 0 and no flags produce a matching
        // PendingIntent. That is why cancelChecking removes the alarm startChecking set.
        Intent intent = new Intent(context.getString(R.string.action_push_token_check)).setClass(context, PushTokenChecker.class);
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * Starts/stops token checker depending on registration state.
     */
    public static class RegistrationListener implements PushMessagesTransport.RegistrationListener {

        private final Context mContext;
        /**
         * Starts checking right away if the transport is already registered, so an existing
         * registration is covered without waiting for a new onRegistered event.
         */
        public RegistrationListener(Context context, PushMessagesTransport transport) {
            mContext = context;
            if(transport.isRegistered()) {
                onRegistered();
            }
        }

        @Override
        public void onRegistered() {
            startChecking(mContext);
        }

        /**
         * A failed registration or unregistration leaves the alarm as it was.
         */
        @Override
        public void onCannotRegister(Exception reason) {
        }

        @Override
        public void onUnregistered() {
            cancelChecking(mContext);
        }

        @Override
        public void onCannotUnregister(Exception reason) {
        }
    }
}
