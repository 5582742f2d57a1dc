/*
 * Brings push registration in line with whether the push transport is currently available. The
 * update method first clears the token after an app upgrade. It then reads availability and the
 * registration state. If push is unavailable, it unregisters and may show a recovery notification.
 * If push is available, it registers when no registration exists and at least one account is
 * present. PushHistory keeps the availability from the previous run, and Listener receives the
 * registration and state outcomes.
 */
package ru.pelraro.util.push;

import android.accounts.AccountManager;
import android.content.Context;

import ru.pelraro.MailApplication;
import ru.pelraro.util.push.PushMessagesTransport.AvailabilityCheckResult;

public class DefaultPushUpdater implements PushUpdater {

    private final Context mContext;
    private final Listener mListener;
    private final PushHistory mPushHistory;
    private final PushMessagesTransport mPushTransport;

    public DefaultPushUpdater(Context context, PushMessagesTransport pushTransport, Listener listener, PushHistory pushHistory) {
        mContext = context;
        mListener = listener;
        mPushHistory = pushHistory;
        mPushTransport = pushTransport;
    }

    @Override
    public void update() {
        boolean appWasUpdated = false;
        if (isAppUpgraded()) {
            // The token is cleared before the availability and registration reads, so those reads
            // see the state after the clear. appWasUpdated then picks which listener callback
            // reports a successful registration.
            mPushTransport.clearToken();
            appWasUpdated = true;
        }
        AvailabilityCheckResult availabilityCheckResult = mPushTransport.getAvailability();
        boolean pushIsAvailable = availabilityCheckResult.isAvailable();
        boolean pushWasRegistered = mPushTransport.isRegistered();
        if (!pushIsAvailable) {
            if(pushWasRegistered){
                mPushTransport.unregister();
            }
            showUserAlertIfWeShould(availabilityCheckResult);
        } else {
            // Registration is attempted only when the device has at least one account of the app's
            // type. A failed register() reports no registration callback.
            if (!pushWasRegistered && hasActiveAccounts()) {
                boolean registered = mPushTransport.register();
                if (registered) {
                    if (appWasUpdated) {
                        mListener.onRegisteredAfterAppUpgrade();
                    } else {
                        mListener.onRegisteredAfterUsualUpdate();
                    }
                }
            }
        }
        // This call comes after showUserAlertIfWeShould, so the alert decision compares against
        // the previous run's record rather than the one written here.
        mPushHistory.storeCurrentState(availabilityCheckResult.isAvailable());
        // Reports the registration state read before this update, not the result of any register
        // or unregister call made above.
        mListener.onUpdated(pushIsAvailable, pushWasRegistered);
    }

    private void showUserAlertIfWeShould(AvailabilityCheckResult availabilityCheckResult) {
        // An alert is shown on the first run or when push was available last time. This keeps push
        // that stays unavailable from alerting on every update.
        boolean shouldShowAlert = !mPushHistory.hasRecord() || mPushHistory.wasAvailableLastTime();
        if (shouldShowAlert && availabilityCheckResult.isUserRecoverable()) {
            availabilityCheckResult.showUserRecoveryNotification(mContext);
        }
    }

    protected boolean hasActiveAccounts(){
        AccountManager accountManager = AccountManager.get(mContext);
        return accountManager.getAccountsByType("com.my.mail").length > 0;
    }

    protected boolean isAppUpgraded() {
        return ((MailApplication) mContext.getApplicationContext()).getAppUpgraded();
    }

    public interface PushHistory {

        boolean hasRecord();

        void storeCurrentState(boolean wasAvailable);

        boolean wasAvailableLastTime();
    }

    public interface Listener {

        void onUpdated(boolean pushAvailable, boolean wasRegisteredBeforeUpdate);

        void onRegisteredAfterAppUpgrade();

        void onRegisteredAfterUsualUpdate();
    }

}
