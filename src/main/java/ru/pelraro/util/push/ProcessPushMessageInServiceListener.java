/*
 * Turns each push message from the transport into a start of the ShowNotificationTask service. It
 * picks the intent action by the message's class and carries the message itself as a serializable
 * extra.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;

/**
 * Hands each push message to ShowNotificationTask: new mail is shown, a counter updates the
 * notifications, a deletion takes the mail's notification away.
 */
public class ProcessPushMessageInServiceListener implements PushMessagesTransport.MessageListener {

    private final Context mContext;

    public ProcessPushMessageInServiceListener(Context context) {
        mContext = context;
    }

    @Override
    public void onMessage(PushMessage message) {
        // Anything that is neither NewMailPush nor CountPush gets the delete action,
        // DeleteNotificationPush included.
        String action = message instanceof NewMailPush ? ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS
                : message instanceof CountPush ? ShowNotificationTask.ACTION_UPDATE_NOTIFICATIONS
                : ShowNotificationTask.ACTION_DELETE_MESSAGE_NOTIFICATION;
        // The message travels as a Serializable extra, which PushMessage implements.
        mContext.startService(new Intent(mContext, ShowNotificationTask.class).setAction(action)
                .putExtra(ShowNotificationTask.EXTRA_PUSH_MESSAGE, message));
    }
}
