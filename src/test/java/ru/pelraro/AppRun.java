/*
 * Test harness that drives the app under Robolectric as on a device. startServer must run first:
 * it picks a free loopback port, starts MailApiServer there and writes the app's API and push host
 * preferences. launch, open, next and signIn move between screens. sync and runStartedServices
 * play the system's part for sync adapters and started services. idle and idleUntil pump the main
 * looper while watching AsyncCommandRunner's queue, and dump renders the current window as text
 * for assertions.
 */
package ru.pelraro;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import com.my.mail.R;

import mailapi.MailApiServer;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.cmd.AccountLoginCommand;

/**
 * Runs the app as a device would, for the start command (AppStart) and the job tests: the mail API
 * stand-in on a free loopback port with the app's host settings pointing at it, activities opened
 * from the intents the app starts, the main looper pumped until the background work is done, and
 * what the screen shows as plain text.
 */
public final class AppRun {

    public static final String ALICE = "alice@mail.example";
    public static final String ALICE_PASSWORD = "alice-secret";

    private AppRun() {
    }

    /** Starts MailApiServer on a free 127.0.0.1 port and points the mail API and push hosts at it. */
    public static int startServer() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket closes at once so
        // MailApiServer can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MailApiServer.start(port);
        // These preferences must be written before the app builds its requests, so that the API
        // and push calls go over plain http to 127.0.0.1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ru.pelraro.preference_scheme_new_mail_api", "http")
                .putString("ru.pelraro.preference_host_new_mail_api", "127.0.0.1:" + port)
                .putString("ru.pelraro.preference_scheme_push", "http")
                .putString("ru.pelraro.preference_host_push", "127.0.0.1:" + port).commit();
        return port;
    }

    public static void stopServer() {
        MailApiServer.stop();
    }

    /** Starts the manifest's launcher activity and returns the screen it opens. */
    public static Activity launch() throws Exception {
        // The intent comes from the manifest's launcher activity for this package.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launcher);
        // The caller gets the screen the launcher activity then started, or null when it started
        // none, not the launcher itself.
        return next();
    }

    /** Creates, starts, resumes and shows the activity the intent resolves to, then waits until idle. */
    public static Activity open(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The class is loaded by the name in the resolved info; a missing class, or one that is
        // not an Activity, fails with an exception.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume; idle then lets the work it
        // posted finish.
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** Opens the activity the app started last (forgetting those started before), or returns null when it started none. */
    public static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity hands out the most recent start first, so this loop only throws
        // away the earlier ones.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // older ones
        }
        return intent == null ? null : open(intent);
    }

    /** Fills login and password on the sign-in screen, clicks "sign in" and returns what it opens (null if none). */
    public static Activity signIn(Activity loginScreen, String login, String password) throws Exception {
        ((EditText) loginScreen.findViewById(R.id.login)).setText(login);
        ((EditText) loginScreen.findViewById(R.id.password)).setText(password);
        // The click runs its handler on this thread; idle then waits for the login work and for
        // the screen it starts.
        loginScreen.findViewById(R.id.sign_in).performClick();
        idle();
        return next();
    }

    /**
     * Signs the account in as the sign-in screen does, without the screen: the account (added if new) takes the
     * password, then the app's AccountLoginCommand runs; returns its result.
     */
    public static Object signIn(String login, String password) {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account(login, "com.my.mail");
        // addAccountExplicitly returns false when the account already exists; in that case only
        // its password is replaced.
        if (!AccountManager.get(context).addAccountExplicitly(account, password, null)) {
            AccountManager.get(context).setPassword(account, password);
        }
        // The command's own result is returned for the test to check.
        return new AccountLoginCommand(context, new AccountLoginCommand.AvatarCacheParams(login)).execute();
    }

    /**
     * Plays the sync manager for the sync the app asked for (ContentResolver.requestSync) since the last one: binds
     * the service the manifest declares for the account type and authority, starts the sync through its ISyncAdapter
     * as the system does, and waits until it ends; returns its SyncResult, or null when the app asked for none.
     */
    public static SyncResult sync(String login, String authority) throws Exception {
        Account account = new Account(login, "com.my.mail");
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        // No recorded requestSync means there is nothing to run, and null tells the caller so.
        if (status == null || status.syncRequests == 0) {
            return null;
        }
        // Zeroing the count means the next call only runs syncs requested after this one; the
        // extras of the latest request are used.
        status.syncRequests = 0;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(context.getPackageManager(), "android.content.SyncAdapter");
            // Advances to the first start tag, the root sync-adapter element of the meta-data XML.
            while (xml.next() != XmlResourceParser.START_TAG) {
                // to <sync-adapter>
            }
            String android = "http://schemas.android.com/apk/res/android";
            // Only a service whose meta-data names both this authority and this account type
            // qualifies; the others are skipped.
            if (!authority.equals(xml.getAttributeValue(android, "contentAuthority")) || !account.type.equals(xml.getAttributeValue(android, "accountType"))) {
                continue;
            }
            Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            // a new process: the adapter a service kept from an earlier test holds that test's application
            for (Field field : type.getDeclaredFields()) {
                // Every static field whose type is AbstractThreadedSyncAdapter or a subclass is
                // set to null.
                if (Modifier.isStatic(field.getModifiers()) && AbstractThreadedSyncAdapter.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
            Intent bind = new Intent(intent).setClassName(context, info.serviceInfo.name);
            // The service is created and bound with the same intent the system would use, and its
            // binder is wrapped as ISyncAdapter; AbstractThreadedSyncAdapter runs the sync on a
            // thread of its own.
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(type, bind).create().get().onBind(bind));
            // A one-slot array lets the anonymous callback hand the result back to this method.
            final SyncResult[] result = new SyncResult[1];
            ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter starts a sync for the system only
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult syncResult) {
                    result[0] = syncResult;
                }
            }, authority, account, status.syncExtras);
            // The caller uid is restored right after the call, before waiting, so later binder
            // checks see the app's own uid.
            ShadowBinder.setCallingUid(Process.myUid());
            // Pumps the main looper while the sync thread works, for up to 30 s; after a timeout
            // the result stays null and null is returned.
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result[0] != null;
                }
            });
            // A final idle lets the main-thread work posted by the sync settle.
            idle();
            return result[0];
        }
        // Reached when no declared sync adapter service matches, so a requested sync with no
        // adapter fails the test.
        throw new AssertionError("no sync adapter for " + authority);
    }

    /** Runs each service the app started (since the last call), as the manifest resolves its intent. */
    public static void runStartedServices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each started service is taken off the queue once; services started while these run are
        // picked up by the same loop.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = context.getPackageManager().resolveService(service, 0).serviceInfo.name;
            // The service gets create and one start command with flags 0 and start id 1; it is
            // never destroyed here.
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create().startCommand(0, 1);
        }
    }

    /** Pumps the main looper until it and the command runner stay idle for 0.3 s (at most 30 s). */
    public static void idle() throws Exception {
        idleUntil(null);
    }

    /** Pumps the main looper until the condition holds, or (null) until idle; false after 30 s. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        int quiet = 0;
        // Each round runs every ready main-looper task, then counts the rounds in a row that found
        // nothing busy; with 20 ms sleeps, 15 quiet rounds take at least 0.3 s.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy() ? 0 : quiet + 1;
            // A given condition is checked every round, busy or not, and ends the wait as soon as
            // it holds.
            if (condition != null ? condition.call() : quiet >= 15) {
                return true;
            }
            Thread.sleep(20);
        }
        // After 30 s the result is false; idle ignores it, so its callers carry on after a
        // timeout.
        return false;
    }

    private static boolean busy() throws Exception {
        // Reads AsyncCommandRunner's private mCommands field by reflection, so this helper depends
        // on that field's name.
        Field commands = AsyncCommandRunner.class.getDeclaredField("mCommands");
        commands.setAccessible(true);
        AsyncCommandRunner runner = AsyncCommandRunner.getInstance();
        // Holds the runner's monitor while reading, so the read never overlaps code in the runner
        // that synchronizes on the same object.
        synchronized (runner) {
            // Busy means commands are still queued or the main looper still has tasks ready.
            return !((Collection<?>) commands.get(runner)).isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /**
     * What the activity's window shows (views inside it), one line per view: texts, [hint] of an empty field, a
     * password as stars, "! error" under a field, (button), and "- " rows of lists.
     */
    public static String dump(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A window that has not been laid out gets 480 by 800 so its views have sizes; otherwise
        // the current size is kept.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        dump(root, "", out);
        return out.toString();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        // Views that are not VISIBLE, or are fully clipped or off screen so that
        // getGlobalVisibleRect is false, are left out together with all their children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            String line = text((TextView) view);
            if (!line.isEmpty()) {
                out.append(indent).append(line).append('\n');
            }
            CharSequence error = ((TextView) view).getError();
            if (error != null) {
                out.append(indent).append("! ").append(error).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each direct child of a list becomes one "- " line with its texts joined by " | ", so
            // a row holding "Inbox" and "3" prints as "- Inbox | 3".
            boolean list = group instanceof AbsListView || group instanceof RecyclerView;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (list) {
                    StringBuilder row = new StringBuilder();
                    dump(group.getChildAt(i), "", row);
                    if (row.length() > 0) {
                        out.append(indent).append("- ").append(row.toString().trim().replace("\n", " | ")).append('\n');
                    }
                } else {
                    dump(group.getChildAt(i), indent, out);
                }
            }
        }
    }

    private static String text(TextView view) {
        CharSequence text = view.getText();
        if (view instanceof EditText) {
            if (TextUtils.isEmpty(text)) {
                // An empty field shows its hint in brackets, or [] when it has no hint.
                return "[" + (view.getHint() == null ? "" : view.getHint()) + "]";
            }
            boolean password = (view.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            // Each character of a password becomes a star, so "abc" prints as [***].
            return "[" + (password ? text.toString().replaceAll(".", "*") : text) + "]";
        }
        // A button with text is wrapped in parentheses, as in (Sign in); anything else prints as
        // it is, and the caller drops an empty result.
        return view instanceof Button && text.length() > 0 ? "(" + text + ")" : text.toString();
    }
}
