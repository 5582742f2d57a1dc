/*
 * Bridges DevicePushService and the app. The constructor sets a receiver on the service that
 * forwards each bundle here. register and unregister keep the token in the default preferences
 * under PREF_TOKEN and then notify the registration listeners. Incoming bundles are parsed into
 * NewMailPush, CountPush or DeleteNotificationPush and handed to every message listener in the
 * order the listeners were added.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import push.DevicePushService;
import ru.pelraro.util.log.Log;

/**
 * The app's side of the device's push service: registers for push (the token the service gives is
 * kept in the default preferences), unregisters, tells whether push can work on the device, and
 * turns each message the service hands over into a PushMessage for the message listeners.
 *
 * <p>A message carries string values: "type" ("new_mail", "counter" or "delete"), "email" (the
 * account), and for new mail "id", "folder", "from", "subject", "snippet", "date" (unix seconds);
 * for "counter" "counter" (unread of all accounts) and "counter_account"; for "delete" "id".
 */
@Log.LogConfig(logLevel = Log.Level.I, logTag = "PushMessagesTransport")
public class PushMessagesTransport {

    private static final Log LOG = Log.getLog(PushMessagesTransport.class);

    public static final String PREF_TOKEN = "push_token";

    private final SharedPreferences mPreferences;
    /**
     * Copy-on-write lists let a listener be added during delivery without
     * ConcurrentModificationException; each loop sees the list as it was when the loop began.
     */
    private final List<RegistrationListener> mRegistrationListeners = new CopyOnWriteArrayList<RegistrationListener>();
    private final List<MessageListener> mMessageListeners = new CopyOnWriteArrayList<MessageListener>();

    public PushMessagesTransport(Context context) {
        // Preferences come from the application context; the default preferences file is the same
        // one that other code reading PREF_TOKEN or push flags uses.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The anonymous receiver keeps a reference to this transport and passes each bundle to
        // onMessageReceived.
        DevicePushService.setReceiver(new DevicePushService.Receiver() {
            @Override
            public void onMessage(Bundle data) {
                onMessageReceived(data);
            }
        });
    }

    public void addListener(RegistrationListener listener) {
        mRegistrationListeners.add(listener);
    }

    public void addListener(MessageListener listener) {
        mMessageListeners.add(listener);
    }

    public AvailabilityCheckResult getAvailability() {
        return new AvailabilityCheckResult(DevicePushService.getStatus());
    }

    /**
     * The token of this install, null when not registered.
     */
    public String getToken() {
        return mPreferences.getString(PREF_TOKEN, null);
    }

    public boolean isRegistered() {
        // An empty stored token counts as not registered, the same as a missing one.
        return !TextUtils.isEmpty(getToken());
    }

    /**
     * Forgets the token without telling the service, so that the next update registers anew.
     */
    public void clearToken() {
        mPreferences.edit().remove(PREF_TOKEN).commit();
    }

    /**
     * Gets a new token from the service. Returns false when the service refused.
     */
    public boolean register() {
        try {
            // The token is stored only when the service call returns without IOException; a null
            // token from the service removes the key, since putString with null acts as remove,
            // leaving isRegistered false.
            mPreferences.edit().putString(PREF_TOKEN, DevicePushService.register()).commit();
        } catch (IOException e) {
            LOG.warn("register failed: " + e.getMessage());
            // On failure the stored token is left as it was, and every listener hears
            // onCannotRegister with the exception.
            for (RegistrationListener listener : mRegistrationListeners) {
                listener.onCannotRegister(e);
            }
            return false;
        }
        // Listeners hear onRegistered only after commit has saved the token, so getToken called
        // inside them already returns the new one.
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onRegistered();
        }
        return true;
    }

    /**
     * The token is kept when the service refuses.
     */
    public void unregister() {
        try {
            DevicePushService.unregister();
        } catch (IOException e) {
            LOG.warn("unregister failed: " + e.getMessage());
            for (RegistrationListener listener : mRegistrationListeners) {
                listener.onCannotUnregister(e);
            }
            return;
        }
        // The token is cleared before onUnregistered, so listeners already see isRegistered false.
        clearToken();
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onUnregistered();
        }
    }

    /**
     * A message of unknown type, without account or with a bad number is dropped.
     */
    private void onMessageReceived(Bundle data) {
        PushMessage message;
        try {
            // Only NumberFormatException is caught. Integer.parseInt and Long.parseLong also throw
            // it for a null string, so a missing number field drops the message just as a
            // malformed one does.
            message = toPushMessage(data);
        } catch (NumberFormatException e) {
            message = null;
        }
        if (message == null) {
            LOG.warn("dropped push message " + data);
            return;
        }
        // Every listener receives the same message object.
        for (MessageListener listener : mMessageListeners) {
            listener.onMessage(message);
        }
    }

    private static PushMessage toPushMessage(Bundle data) {
        String account = data.getString("email");
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        // String.valueOf turns a missing type into the text "null", which matches no case, so the
        // switch never gets a null string, which would throw NullPointerException.
        switch (String.valueOf(data.getString("type"))) {
            case "new_mail":
                // folder and date must parse, while id, from, subject and snippet may be null. The
                // date arrives in unix seconds and is stored in milliseconds: 1500000000 becomes
                // 1500000000000.
                return new NewMailPush(account, data.getString("id"), Long.parseLong(data.getString("folder")),
                        data.getString("from"), data.getString("subject"), data.getString("snippet"),
                        Long.parseLong(data.getString("date")) * 1000);
            case "counter":
                // Both counts must be integers; counter is the unread total over all accounts,
                // counter_account the count of this account.
                return new CountPush(account, Integer.parseInt(data.getString("counter")),
                        Integer.parseInt(data.getString("counter_account")));
            case "delete":
                // A delete carries only id, which may be null.
                return new DeleteNotificationPush(account, data.getString("id"));
            default:
                return null;
        }
    }

    public interface RegistrationListener {

        void onRegistered();

        void onCannotRegister(Exception reason);

        void onUnregistered();

        void onCannotUnregister(Exception reason);
    }

    public interface MessageListener {

        void onMessage(PushMessage message);
    }

    /**
     * Whether push can work on the device; when not, whether the user can mend that.
     */
    public static class AvailabilityCheckResult {

        /**
         * Raw status from DevicePushService.getStatus; only SUCCESS counts as available, and every
         * other status is passed on to the recovery helpers.
         */
        private final int mStatus;

        AvailabilityCheckResult(int status) {
            mStatus = status;
        }

        public boolean isAvailable() {
            return mStatus == DevicePushService.SUCCESS;
        }

        public boolean isUserRecoverable() {
            return DevicePushService.isUserRecoverableError(mStatus);
        }

        public void showUserRecoveryNotification(Context context) {
            DevicePushService.showErrorNotification(mStatus, context);
        }
    }
}
