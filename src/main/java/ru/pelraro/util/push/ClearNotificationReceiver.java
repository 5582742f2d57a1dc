/*
 * Turns the notification-dismissed broadcast into a call to ShowNotificationTask.clearNotification
 * for one account.
 */
package ru.pelraro.util.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the broadcast of a dismissed new-mail notification (R.string.action_clear_notification)
 * and has ShowNotificationTask delete the notifications of its account.
 */
public class ClearNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The account id comes from the intent extra; a missing extra passes null on.
        ShowNotificationTask.clearNotification(context, intent.getStringExtra(ShowNotificationTask.EXTRA_ACCOUNT_ID));
    }
}
