package push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stands in for the device's push service (the platform's cloud messaging): it tells whether push
 * works on the device, registers the app and gives it a token it makes, and hands the app's
 * receiver each message a run or test delivers while the app is registered. Nothing leaves this
 * machine; state lives in this process.
 */
public final class DevicePushService {

    public static final int SUCCESS = 0;
    /** The service is on the device but switched off: the user can turn it on. */
    public static final int DISABLED = 1;

    public interface Receiver {
        void onMessage(Bundle data);
    }

    private static int sStatus = SUCCESS;
    private static String sToken;
    private static Receiver sReceiver;

    private DevicePushService() {
    }

    /** For runs and tests: the state of the service on this device. */
    public static synchronized void setStatus(int status) {
        sStatus = status;
    }

    public static synchronized int getStatus() {
        return sStatus;
    }

    public static boolean isUserRecoverableError(int status) {
        return status == DISABLED;
    }

    /** Tells the user how to get push working again. */
    public static void showErrorNotification(int status, Context context) {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Push service is off")
                .setContentText("Turn the push service on in the device settings")
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(status, notification);
    }

    /** The app's receiver of messages, present while the app runs. */
    public static synchronized void setReceiver(Receiver receiver) {
        sReceiver = receiver;
    }

    public static synchronized String register() throws IOException {
        if (sStatus != SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        sToken = "token-" + UUID.randomUUID();
        return sToken;
    }

    public static synchronized void unregister() throws IOException {
        if (sStatus != SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        sToken = null;
    }

    /**
     * Hands a message (string values) to the app's receiver on this thread. Returns false, and
     * drops it, when the app is not registered.
     */
    public static boolean deliver(Bundle data) {
        Receiver receiver;
        synchronized (DevicePushService.class) {
            receiver = sToken == null ? null : sReceiver;
        }
        if (receiver != null) {
            receiver.onMessage(data);
        }
        return receiver != null;
    }
}
