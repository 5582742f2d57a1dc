/*
 * Runs the whole app under Robolectric: each test starts a local server and signs alice in, feeds
 * pushes to DevicePushService, runs the services they start by hand, and idles until the shadow
 * NotificationManager holds the expected count. The tests then read notifications and their
 * content, delete and wearable action intents from the shadow, fire them, and check the result in
 * the read screen or in alice's rows of the mails table.
 */
package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import push.DevicePushService;
import ru.pelraro.AppRun;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.ui.ReadActivity;

/**
 * New-mail pushes handed to the device's push service, as the signed-in app receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMailNotificationTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        // Services started while signing in are cleared, so runStartedServices later runs only
        // those the pushes start.
        shadowOf(mApp).clearStartedServices();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /** Delivers a new-mail push of alice's and runs the services it starts, until `notifications` are shown. */
    private void push(String id, String folder, String from, String subject, String date, final int notifications) throws Exception {
        Bundle push = new Bundle();
        // Key and value pairs, put into the bundle two at a time; the snippet reuses the subject.
        String[] values = {"type", "new_mail", "email", AppRun.ALICE, "id", id, "folder", folder,
                "from", from, "subject", subject, "snippet", subject, "date", date};
        for (int i = 0; i < values.length; i += 2) {
            push.putString(values[i], values[i + 1]);
        }
        // deliver gives false once the app has unregistered, as the transport tests show, so this
        // also checks the registration made at sign-in.
        assertTrue(DevicePushService.deliver(push));
        AppRun.runStartedServices();
        // The count must match exactly, and a summary counts too: two mails give 3.
        assertTrue(AppRun.idleUntil(() -> shadowOf(mManager).size() == notifications));
    }

    /**
     * Mail the app has not listed yet (Projects is not open): the notification names its sender and
     * subject, and opens the read screen on it.
     */
    @Test
    public void aNewMailPushShowsANotificationThatOpensTheMail() throws Exception {
        push("1006", "1", "Carol Chen <carol@partner.example>", "Design review", "1699950000", 1);
        Notification notification = shadowOf(mManager).getAllNotifications().get(0);
        // The title is the display name from the From header, without the address.
        assertEquals("Carol Chen", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Design review", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Firing the content intent should start ReadActivity, which AppRun.next returns.
        notification.contentIntent.send();
        Activity read = AppRun.next();
        assertEquals("1006", ((ReadActivity<?>) read).getCurrentMessageId());
        // The dump is also the failure message, so a failure shows the screen's text.
        assertTrue(AppRun.dump(read), AppRun.dump(read).contains("Design review\n"));
    }

    /** Dismissing the notification forgets its mail: the next push shows only the new mail. */
    @Test
    public void aDismissedNotificationStaysAwayWhenTheNextPushComes() throws Exception {
        push("1006", "1", "Carol Chen <carol@partner.example>", "Design review", "1699950000", 1);
        // The delete intent is what the system sends on a swipe-away; it starts a service, so the
        // looper is idled and the service run before waiting for zero.
        shadowOf(mManager).getAllNotifications().get(0).deleteIntent.send();
        AppRun.idle();
        AppRun.runStartedServices();
        assertTrue(AppRun.idleUntil(() -> shadowOf(mManager).size() == 0));

        // Only Bob's mail shows: 1 notification, not two with a summary, so the dismissed mail was
        // forgotten.
        push("1001", "0", "Bob Baker <bob@mail.example>", "Lunch on Friday?", "1699960000", 1);
        Notification notification = shadowOf(mManager).getAllNotifications().get(0);
        assertEquals("Bob Baker", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch on Friday?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Two mails give two stacked notifications (and a summary); the actions of each act on its own mail. */
    @Test
    public void actionsOfTwoStackedNotificationsActOnTheirOwnMail() throws Exception {
        push("1006", "1", "Carol Chen <carol@partner.example>", "Design review", "1699950000", 1);
        push("1001", "0", "Bob Baker <bob@mail.example>", "Lunch on Friday?", "1699960000", 3);
        // Each per-mail notification is tagged with the account and keyed by the hashCode of its
        // message id.
        Notification design = shadowOf(mManager).getNotification(AppRun.ALICE, "1006".hashCode());
        Notification lunch = shadowOf(mManager).getNotification(AppRun.ALICE, "1001".hashCode());

        // Read and Delete on Carol's mail, only Delete on Bob's; all three start services, run
        // together below.
        action(design, "Read").send();
        action(design, "Delete").send();
        action(lunch, "Delete").send();
        AppRun.runStartedServices();

        // Both mails must reach folder 500002 before the new flags are checked.
        assertTrue(AppRun.idleUntil(() -> mail("1006").getFolder() == 500002 && mail("1001").getFolder() == 500002));
        // Only the mail that got Read lost its new flag, so an action did not act on the other
        // mail.
        assertEquals(false, mail("1006").isNew());
        assertEquals(true, mail("1001").isNew());
    }

    private static PendingIntent action(Notification notification, String title) {
        // Actions come from the wearable extender, so only actions added there are found.
        List<NotificationCompat.Action> actions = new NotificationCompat.WearableExtender(notification).getActions();
        for (NotificationCompat.Action action : actions) {
            if (title.equals(action.getTitle().toString())) {
                return action.getActionIntent();
            }
        }
        // A missing action fails the test with its title as the message.
        throw new AssertionError(title);
    }

    private MailMessage mail(String id) throws Exception {
        // Alice's row with this _id, or null if none, in which case the folder check in the caller
        // throws.
        return MailContentProvider.getMailsDao(mApp).queryBuilder().where().eq("account", AppRun.ALICE).and().eq("_id", id).queryForFirst();
    }
}
