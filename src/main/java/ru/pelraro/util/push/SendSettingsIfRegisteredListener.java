/*
 * Registration listener that acts only on a successful registration. It sends every account's push
 * settings with the user's current push switch, by which time the new token is already stored.
 * Registration failures and unregistering are ignored.
 */
package ru.pelraro.util.push;

import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;

/**
 * Once the app has a push token, sends the push settings of every account with it.
 */
public class SendSettingsIfRegisteredListener implements PushMessagesTransport.RegistrationListener {

    private final Context mContext;

    public SendSettingsIfRegisteredListener(Context context) {
        mContext = context;
    }

    @Override
    public void onRegistered() {
        // No callback is passed, so the outcome is recorded only in the send_push_settings_fail
        // preference.
        SettingsUtil.sendSettingsAllAccounts(mContext, BaseSettingsActivity.isPushEnabled(mContext), null);
    }

    @Override
    public void onCannotRegister(Exception reason) {
    }

    @Override
    public void onUnregistered() {
    }

    @Override
    public void onCannotUnregister(Exception reason) {
    }
}
