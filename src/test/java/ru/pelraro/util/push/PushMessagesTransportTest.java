/*
 * Checks PushMessagesTransport against the process-wide DevicePushService: delivered bundles reach
 * the message listener as typed messages, malformed ones are dropped, and register and unregister
 * report events that a disabled service turns into failures. It also checks that push settings
 * need a token, that the notifications table keeps one row per message, and that the token check
 * fired by its alarm registers anew with a new server. setUp adds two listeners to a fresh
 * transport that record messages and event names in call order.
 */
package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import push.DevicePushService;
import ru.pelraro.AppRun;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTransportTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<PushMessage> mMessages = new ArrayList<PushMessage>();
    /**
     * One short name per registration callback, so a test can compare the exact sequence.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private PushMessagesTransport mTransport;

    @Before
    public void setUp() {
        // The status is static, so it is reset first in case an earlier test disabled it.
        DevicePushService.setStatus(DevicePushService.SUCCESS);
        mTransport = new PushMessagesTransport(mContext);
        mTransport.addListener(new PushMessagesTransport.MessageListener() {
            @Override
            public void onMessage(PushMessage message) {
                mMessages.add(message);
            }
        });
        mTransport.addListener(new PushMessagesTransport.RegistrationListener() {
            @Override
            public void onRegistered() {
                mEvents.add("registered");
            }

            @Override
            public void onCannotRegister(Exception reason) {
                mEvents.add("cannot register");
            }

            @Override
            public void onUnregistered() {
                mEvents.add("unregistered");
            }

            @Override
            public void onCannotUnregister(Exception reason) {
                mEvents.add("cannot unregister");
            }
        });
    }

    /** The service's state outlives the test in this process: the next app finds it switched on. */
    @After
    public void tearDown() {
        DevicePushService.setStatus(DevicePushService.SUCCESS);
        // Only the last test starts a server; stopping it here covers that test.
        AppRun.stopServer();
    }

    private static Bundle push(String... keysAndValues) {
        Bundle data = new Bundle();
        // Even-indexed strings are keys and the following ones their values; an odd count throws
        // at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    @Test
    public void pushesReachListenersAsTheirKind() {
        // register returns true on success, and deliver reaches the listeners only after it.
        assertTrue(mTransport.register());
        DevicePushService.deliver(push("type", "new_mail", "email", "bob@mail.example", "id", "17", "folder", "0",
                "from", "Alice <alice@mail.example>", "subject", "Hi", "snippet", "See you", "date", "1700000000"));
        DevicePushService.deliver(push("type", "counter", "email", "bob@mail.example", "counter", "5", "counter_account", "3"));
        DevicePushService.deliver(push("type", "delete", "email", "bob@mail.example", "id", "17"));

        assertEquals(3, mMessages.size());
        NewMailPush mail = (NewMailPush) mMessages.get(0);
        // Folder "0" becomes 0L, and date 1700000000, in seconds, becomes 1700000000000 ms,
        // multiplied by 1000.
        assertEquals(Arrays.asList("bob@mail.example", "17", 0L, "Alice <alice@mail.example>", "Hi", "See you", 1700000000000L),
                Arrays.<Object>asList(mail.getProfileId(), mail.getMessageId(), mail.getFolderId(), mail.getSender(),
                        mail.getSubject(), mail.getSnippet(), mail.getTimestamp()));
        CountPush count = (CountPush) mMessages.get(1);
        assertEquals(5, count.getCounter());
        assertEquals(3, count.getCounterAccount());
        DeleteNotificationPush delete = (DeleteNotificationPush) mMessages.get(2);
        assertEquals("bob@mail.example", delete.getProfileId());
        assertEquals("17", delete.getMessageId());
    }

    @Test
    public void malformedPushesAreDropped() {
        mTransport.register();
        // Each is broken differently: a folder that is not a number (with other fields missing), a
        // counter without email, an unknown type, and no type at all.
        DevicePushService.deliver(push("type", "new_mail", "email", "bob@mail.example", "id", "1", "folder", "inbox", "date", "1"));
        DevicePushService.deliver(push("type", "counter", "counter", "1", "counter_account", "1"));
        DevicePushService.deliver(push("type", "survey", "email", "bob@mail.example"));
        DevicePushService.deliver(push("email", "bob@mail.example", "id", "1"));
        // None reaches the listener; deliver's own result is not checked here.
        assertEquals(Collections.emptyList(), mMessages);
    }

    @Test
    public void unregisteredAppGetsNoPushes() {
        mTransport.register();
        mTransport.unregister();
        assertFalse(mTransport.isRegistered());
        // After unregister, deliver itself reports false and no message is built.
        assertFalse(DevicePushService.deliver(push("type", "delete", "email", "bob@mail.example", "id", "1")));
        // Only the two success callbacks ran, in this order.
        assertEquals(Arrays.asList("registered", "unregistered"), mEvents);
        assertEquals(Collections.emptyList(), mMessages);
    }

    /**
     * With the service switched off push is unavailable but the user can mend it; registering fails
     * and leaves no token, and unregistering fails and keeps the token.
     */
    @Test
    public void disabledServiceRefusesRegistration() {
        mTransport.register();
        // Kept to show that the failed unregister below leaves it unchanged.
        String token = mTransport.getToken();
        DevicePushService.setStatus(DevicePushService.DISABLED);
        // Availability follows the service status: DISABLED gives not available but recoverable by
        // the user.
        PushMessagesTransport.AvailabilityCheckResult availability = mTransport.getAvailability();
        assertFalse(availability.isAvailable());
        assertTrue(availability.isUserRecoverable());

        mTransport.unregister();
        assertEquals(token, mTransport.getToken());
        // Dropping the token makes the failed register below the one that would have to create it.
        mTransport.clearToken();
        assertFalse(mTransport.register());
        assertFalse(mTransport.isRegistered());
        // The first register succeeded, then both calls made while disabled failed, in call order.
        assertEquals(Arrays.asList("registered", "cannot unregister", "cannot register"), mEvents);
    }

    /**
     * The settings sent to the push server (PushSettingsCommand) carry the transport's token: valid
     * only once registered.
     */
    @Test
    public void pushSettingsAreValidOnlyWithToken() {
        List<MailboxProfile> accounts = Collections.singletonList(new MailboxProfile("bob@mail.example", ""));
        // Built from the token before register, the settings are invalid.
        assertFalse(new MultiAccountSettings(null, mContext, true, mTransport.getToken(), accounts).isValid());
        mTransport.register();
        MultiAccountSettings settings = new MultiAccountSettings(null, mContext, true, mTransport.getToken(), accounts);
        assertTrue(settings.isValid());
        // One account gives one settings entry.
        assertEquals(1, settings.getSettings().length);
    }

    /**
     * ShowNotificationTask stores each new-mail push with createOrUpdate: a repeated push of one
     * message keeps one row.
     */
    @Test
    public void repeatedNewMailPushKeepsOneRow() throws Exception {
        Dao<NewMailPush, String> dao = MailContentProvider.getNotificationsDao(mContext);
        // The first two share profile and message id, so the second replaces the first's subject
        // and time.
        dao.createOrUpdate(new NewMailPush("bob@mail.example", "17", 0, "Alice", "Hi", "", 1000L));
        dao.createOrUpdate(new NewMailPush("bob@mail.example", "17", 0, "Alice", "Hi again", "", 2000L));
        dao.createOrUpdate(new NewMailPush("bob@mail.example", "18", 0, "Alice", "Later", "", 3000L));
        // In descending time order the rows are 18 at 3000, then 17 at 2000, so index 1 holds the
        // updated row 17.
        List<NewMailPush> rows = dao.queryBuilder().orderBy("time", false).where().eq("profile_id", "bob@mail.example").query();
        assertEquals(2, rows.size());
        assertEquals("Hi again", rows.get(1).getSubject());
    }

    /** The token check, fired by its alarm after the server lost the token (a new server), registers anew. */
    @Test
    public void theFiredTokenCheckRegistersAnewWhenTheServerLostTheToken() throws Exception {
        final MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        AppRun.startServer();
        AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        final String token = app.getPushTransport().getToken();
        // A second start after sign-in gives a server that does not have the token.
        AppRun.startServer();
        // Cleared so that only services started by the alarm run.
        shadowOf(app).clearStartedServices();

        // Fires the next scheduled alarm's PendingIntent, expected to be the token check.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        AppRun.runStartedServices();

        // Passes once the transport holds a token other than the old one, meaning it registered
        // again.
        assertTrue(AppRun.idleUntil(() -> !token.equals(app.getPushTransport().getToken())));
    }
}
