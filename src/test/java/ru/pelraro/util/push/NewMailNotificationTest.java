package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import push.DevicePushService;
import ru.pelraro.AppRun;
import ru.pelraro.ui.ReadActivity;

/**
 * A new-mail push handed to the device's push service, as the signed-in app receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMailNotificationTest {

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /**
     * Mail the app has not listed yet (Projects is not open): the notification names its sender and
     * subject, and opens the read screen on it.
     */
    @Test
    public void aNewMailPushShowsANotificationThatOpensTheMail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.startServer();
        AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        Bundle push = new Bundle();
        String[] values = {"type", "new_mail", "email", AppRun.ALICE, "id", "1006", "folder", "1",
                "from", "Carol Chen <carol@partner.example>", "subject", "Design review", "snippet", "The review", "date", "1699950000"};
        for (int i = 0; i < values.length; i += 2) {
            push.putString(values[i], values[i + 1]);
        }
        assertTrue(DevicePushService.deliver(push));
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (ShowNotificationTask.ACTION_SHOW_NOTIFICATIONS.equals(service.getAction())) {
                Robolectric.buildService(ShowNotificationTask.class, service).create().startCommand(0, 1);
            }
        }
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppRun.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).size() > 0;
            }
        }));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Carol Chen", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Design review", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notification.contentIntent.send();
        Activity read = AppRun.next();
        assertEquals("1006", ((ReadActivity<?>) read).getCurrentMessageId());
        assertTrue(AppRun.dump(read), AppRun.dump(read).contains("Design review\n"));
    }
}
