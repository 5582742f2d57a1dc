/*
 * Every test starts the local mail server in setUp, which returns the port the HTTP helpers use,
 * and stops it in tearDown. Tests launch and sign in through AppRun, then change the server behind
 * the app's back through post, token and bobSends, as another client would, and read it back
 * through onServer. What the screen shows is read from the unwrapped mails adapter, the action bar
 * title and AppRun.dump. pull, scrollToEnd, act, chooseFolder and openFoldersPage perform the
 * user's gestures, each followed by AppRun.idle so the work it started finishes before the test
 * asserts.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.my.mail.R;

import ru.pelraro.AppRun;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailapp.LoginActivity;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mediabrowser.MediaBrowserActivityTest;
import ru.pelraro.view.slide.SlideStackView;

/**
 * The main screen's jobs, run from the launcher against the mail API stand-in: a folder's list
 * refreshed from the server and paged at its end, the virtual folders, the folders page's
 * choice of folder and of account, the list's actions sent by the offline sync, the contacts
 * sync the compose screen asks for, and the rate and registration promo dialogs. Syncs run as the sync manager runs them (AppRun.sync).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String BOB = "bob@mail.example";

    /**
     * Port of the server started for this test; every HTTP helper call takes it.
     */
    private int mPort;

    @Before
    public void setUp() throws Exception {
        mPort = AppRun.startServer();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void pullingTheListDownShowsMailThatArrivedMeanwhile() throws Exception {
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        // The title carries the folder name and a count in parentheses; the mail sent through
        // bobSends raises the count from 1 to 2.
        assertEquals("Inbox (1)", title(main));

        // Sent straight to the server, so the app learns of it only through the refresh.
        bobSends(mPort, "Fresh news");
        pull(main);

        assertTrue(AppRun.dump(main).contains("Fresh news"));
        assertEquals("Inbox (2)", title(main));
    }

    @Test
    public void theEndOfTheListLoadsTheNextPage() throws Exception {
        // Sent before sign-in: the first page holds 60 of the 67 mails, which are the 65 notes
        // plus the inbox's two earlier mails, and scrolling to the end loads the last 7.
        bobSends(mPort, notes(65));
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        assertEquals(60, subjects(main).size());

        scrollToEnd(main);

        assertEquals(67, subjects(main).size());
        assertTrue(AppRun.dump(main).contains("Project plan"));
    }

    @Test
    public void afterAPullTheEndOfTheListLoadsTheMailsThatFollow() throws Exception {
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        // Sent after the first load and then pulled in: 67 notes plus the two earlier mails give
        // 69 once the end has loaded the rest.
        bobSends(mPort, notes(67));
        pull(main);

        scrollToEnd(main);

        assertEquals(69, subjects(main).size());
    }

    /** Another client moves two mails away, so the page after the 60 shown comes back empty. */
    @Test
    public void aPageFoundEmptyAtTheEndOfTheListShowsTheFolderAsTheServerHoldsIt() throws Exception {
        bobSends(mPort, notes(60));
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        // Copied before the list changes: the notes at positions 2 to 59 plus the two earlier
        // mails, which is what the server should hold once the first two mails are moved.
        List<String> left = new ArrayList<String>(subjects(main).subList(2, 60));
        left.addAll(Arrays.asList("Project plan", "Lunch on Friday?"));
        // Posts to the spam endpoint with a separate session, repeating the id parameter for each
        // of the first two mails shown.
        post(mPort, "api/v1/messages/spam", token(mPort, AppRun.ALICE, AppRun.ALICE_PASSWORD),
                "id", mails(main).getMessage(0).getId(), "id", mails(main).getMessage(1).getId());

        scrollToEnd(main);

        // The list must match the server exactly, with no leftover and no duplicate.
        assertEquals(left, subjects(main));
    }

    /** The system destroys the main screen once Back has finished it. */
    @Test
    public void backingOutOfTheMainScreenFinishesIt() throws Exception {
        // Signs in by hand instead of through AppRun.signIn, so the main screen is built from the
        // intent the login screen started, through a controller that can later pause, stop and
        // destroy it.
        Activity login = AppRun.launch();
        ((EditText) login.findViewById(R.id.login)).setText(AppRun.ALICE);
        ((EditText) login.findViewById(R.id.password)).setText(AppRun.ALICE_PASSWORD);
        login.findViewById(R.id.sign_in).performClick();
        AppRun.idle();
        ActivityController<SlideStackActivity> main = Robolectric.buildActivity(SlideStackActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible();
        AppRun.idle();

        main.get().onBackPressed();

        assertTrue(main.get().isFinishing());
        // Runs the remaining lifecycle as the system would after the finish; an exception there
        // fails the test.
        main.pause().stop().destroy();
    }

    @Test
    public void virtualFoldersListTheUnreadAndTheFlaggedMailOfAllFolders() throws Exception {
        bobSends(mPort, notes(65));
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);

        // Scrolled to the end, All unread holds 66 mails: the 65 notes plus Lunch on Friday?,
        // which comes last.
        chooseFolder(main, "All unread");
        scrollToEnd(main);
        List<String> unread = subjects(main);
        assertEquals(66, unread.size());
        assertEquals("Lunch on Friday?", unread.get(65));
        assertFalse(unread.contains("Project plan") || unread.contains("You have won") || unread.contains("Door code"));
        String screen = AppRun.dump(main);
        // The dump is the failure message; both the newest note and the last mail must be
        // rendered, not only held by the adapter.
        assertTrue(screen, screen.contains("Note 0") && screen.contains("Lunch on Friday?"));

        chooseFolder(main, "All flagged");
        assertEquals("All flagged", title(main));
        assertEquals(Arrays.asList("Project plan"), subjects(main));
    }

    @Test
    public void choosingAFolderShowsItsMailAndName() throws Exception {
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        // Page 1 is the folders page and page 0 is the list; choosing a folder slides back to page
        // 0.
        SlideStackView pages = (SlideStackView) main.findViewById(R.id.slideStackView1);

        openFoldersPage(main);
        assertEquals(1, pages.getCurrentPage());
        chooseFolder(main, "Projects");

        assertEquals(0, pages.getCurrentPage());
        assertEquals("Projects", title(main));
        assertEquals(Arrays.asList("Design review"), subjects(main));
    }

    @Test
    public void choosingTheOtherAccountShowsItsInbox() throws Exception {
        // BOB signs in first. The login screen is then opened again through the app's login
        // action, limited to the app's own package, to add ALICE, who ends up current.
        AppRun.signIn(AppRun.launch(), BOB, "bob-secret");
        Activity login = AppRun.open(new Intent(RuntimeEnvironment.getApplication().getString(R.string.action_login))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Activity main = AppRun.signIn(login, AppRun.ALICE, AppRun.ALICE_PASSWORD);
        assertEquals(Arrays.asList("Project plan", "Lunch on Friday?"), subjects(main));

        openFoldersPage(main);
        Spinner accounts = (Spinner) main.findViewById(R.id.accounts);
        // Selects BOB's entry by comparing each spinner item with the login.
        for (int i = 0; i < accounts.getCount(); i++) {
            if (BOB.equals(accounts.getItemAtPosition(i))) {
                accounts.setSelection(i);
            }
        }
        AppRun.idle();

        // The list and the folders page now both show BOB's mailbox.
        assertEquals(Arrays.asList("Welcome"), subjects(main));
        ListView folders = (ListView) main.findViewById(R.id.folders);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < folders.getCount(); i++) {
            names.add(((MailBoxFolder) folders.getItemAtPosition(i)).getName(main));
        }
        assertTrue(names.contains("Family"));
    }

    @Test
    public void noInTheRateDialogOpensANewMailToTheFeedbackAddress() throws Exception {
        // Seeds the apprater launch count at 29, so the launch in this test brings up the
        // RateTheApp dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 29).commit();
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);

        // This dialog lives in the framework fragment manager, while the registration promo lives
        // in the support one.
        Dialog rate = ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("RateTheApp")).getDialog();
        ((AlertDialog) rate).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle();

        // AppRun.next opens the activity the No button started; that compose screen must be
        // addressed to the feedback address.
        String compose = AppRun.dump(AppRun.next());
        assertTrue(compose, compose.contains("feedback@mail.example"));
    }

    @Test
    public void withoutAnAccountOnTheAppsDomainThePromoShowsAndSignUpOpensTheAddAccountScreen() throws Exception {
        // An account on another domain gets the registration promo. Its positive button asks the
        // account manager to add an account, and the test checks the screen the authenticator
        // answers with.
        Activity main = AppRun.signIn(AppRun.launch(), "dave@other.example", "dave-secret");

        AlertDialog promo = (AlertDialog) promo(main);
        assertTrue(promo.isShowing());
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();

        Activity screen = addAccountScreen();
        assertTrue(screen instanceof LoginActivity);
        // The login screen must be asked to register a new account.
        assertTrue(screen.getIntent().getBooleanExtra("REGISTER_NEW_MYCOM_ACCOUNT", false));
    }

    @Test
    public void anAccountOnTheAppsDomainGetsNoPromo() throws Exception {
        assertNull(promo(AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD)));
    }

    private static Dialog promo(Activity main) {
        // Looks up the promo by tag in the support fragment manager and returns its dialog.
        return ((DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag("mycom_register_promo_dialog")).getDialog();
    }

    /**
     * The system's part of the account manager's addAccount: asks the authenticator the manifest declares for the
     * options the app gave, and opens the screen it answers with.
     */
    private static Activity addAccountScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the test process the permission that the system account service holds when it
        // calls an authenticator.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // Finds the app's authenticator service by resolving the authenticator intent within the
        // app's own package, then creates it with Robolectric.
        Class<?> type = Class.forName(app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        Service service = Robolectric.buildService(type.asSubclass(Service.class), bind).create().get();
        // A one-element array lets the anonymous response hand its bundle out. It is read right
        // after addAccount returns, so the authenticator must answer within the call.
        final Bundle[] result = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
            }
        }, "com.my.mail", null, null, shadowOf(AccountManager.get(app)).getNextAddAccountOptions());
        // The bundle's KEY_INTENT names the screen to open.
        return AppRun.open((Intent) result[0].getParcelable(AccountManager.KEY_INTENT));
    }

    @Test
    public void listActionsStayAfterTheRefreshAndReachTheServerByTheOfflineSync() throws Exception {
        bobSends(mPort, "To flag", "To spam");
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);

        // Spam and delete ask for confirmation, unflag and read act at once, and move opens a
        // folder list in a dialog.
        act(main, "To spam", R.id.toolbar_action_spam);
        confirm();
        act(main, "To flag", R.id.toolbar_action_unflag);
        act(main, "Project plan", R.id.toolbar_action_move);
        // The move dialog's view is the folders list; tapping Projects moves the mail there.
        ListView folders = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < folders.getCount(); i++) {
            if ("Projects".equals(((MailBoxFolder) folders.getItemAtPosition(i)).getName(main))) {
                folders.performItemClick((View) null, i, i);
            }
        }
        AppRun.idle();
        act(main, "Lunch on Friday?", R.id.toolbar_action_delete);
        confirm();
        // Of the inbox, only To flag is left.
        assertEquals(Arrays.asList("To flag"), subjects(main));

        Account alice = new Account(AppRun.ALICE, "com.my.mail");
        // Kept so the real token can be restored after the failed sync.
        String session = AccountManager.get(main).peekAuthToken(alice, ServerCommandBase.TOKEN_TYPE);
        AccountManager.get(main).setAuthToken(alice, ServerCommandBase.TOKEN_TYPE, "expired");
        // With the token replaced, the sync leaves all four changed mails marked.
        AppRun.sync(AppRun.ALICE, "com.my.mailbox.offline");
        assertEquals(4, changed());
        AccountManager.get(main).setAuthToken(alice, ServerCommandBase.TOKEN_TYPE, session);
        act(main, "To flag", R.id.toolbar_action_read);
        // A refresh from the server keeps the local state: moved mails stay away.
        pull(main);
        assertEquals(Arrays.asList("To flag"), subjects(main));

        // With the real token the sync succeeds and clears every change. Each mail is then
        // checked, with its flags, in the folder id its action sent it to.
        assertFalse(AppRun.sync(AppRun.ALICE, "com.my.mailbox.offline").hasError());
        assertEquals(0, changed());
        // The inbox keeps only To flag, which is flagged and no longer unread.
        assertEquals(Arrays.asList("To flag flagged"), onServer(0));
        assertTrue(onServer(500002).contains("Lunch on Friday? unread"));
        assertTrue(onServer(1).contains("Project plan flagged"));
        assertTrue(onServer(950).contains("To spam unread"));
    }

    @Test
    public void theContactsSyncFillsTheAddressBookOfTheComposeScreenAndTheSpamCheck() throws Exception {
        // the phone's contacts provider, which a device has and Robolectric lacks (the sync adapter never reads it)
        Robolectric.setupContentProvider(MediaBrowserActivityTest.MediaProvider.class, ContactsContract.AUTHORITY);
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        shadowOf(main).clickMenuItem(R.id.toolbar_action_new);
        Activity write = AppRun.next();
        // A contact stored for ALICE before the sync. The book below must no longer show it, so
        // the sync replaces the account's contacts rather than adding to them.
        ContentValues old = new ContentValues();
        old.put("account", AppRun.ALICE);
        old.put("email", "old@mail.example");
        write.getContentResolver().insert(Contact.CONTENT_URI, old);
        assertFalse(AppRun.sync(AppRun.ALICE, ContactsContract.AUTHORITY).hasError());

        CompoundLetterView to = (CompoundLetterView) write.findViewById(R.id.to);
        // Finds the Contacts button inside the recipient view by its text.
        button(to, "Contacts").performClick();
        String book = AppRun.dump(AppRun.next());
        // The book lists each contact as a dash, the name, a bar and the address, with the two
        // synced contacts in this order.
        assertTrue(book, book.contains("- Bob Baker | bob@mail.example\n- Carol Chen | carol@partner.example") && !book.contains("old@"));
        // Typing a prefix narrows the recipient suggestions to the one matching contact.
        to.getInputView().setText("car");
        AppRun.idle();
        assertEquals(1, to.getInputView().getAdapter().getCount());
        assertTrue(to.getInputView().getAdapter().getItem(0).toString().contains("carol@partner.example"));

        act(main, "Lunch on Friday?", R.id.toolbar_action_spam);
        // The spam confirmation must mention the sender's address, which is one of the synced
        // contacts.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("bob@mail.example"));
    }

    private static View button(View view, String text) {
        // Searches depth-first: the view itself, then each child in order. The first Button whose
        // text equals the given one wins, and null means none matched; contentEquals compares the
        // CharSequence text directly.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Long-presses the row that shows the subject (scrolling to it), which selects it, and taps the action in the toolbar. */
    private static void act(Activity main, String subject, int action) throws Exception {
        // ReadScreenTest.row finds the row, and its first child takes the long press. Only the
        // main looper is idled, so the selection toolbar exists before the menu tap; AppRun.idle
        // then waits for the action's work.
        ReadScreenTest.row(main, subject).getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(action);
        AppRun.idle();
    }

    static void confirm() throws Exception {
        // Presses the positive button of the dialog shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /** How many stored mails hold local changes. */
    private static long changed() throws Exception {
        // Counts the rows of the mails table whose changes column is not 0.
        return MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication()).queryBuilder().where().ne("changes", 0).countOf();
    }

    /** The folder's mails on the server: subject, then "flagged" and "unread" where they are. */
    private static List<String> onServer(long folder) throws Exception {
        // Reads the server's list for a folder id through ReadScreenTest.server, without going
        // through the app.
        JSONArray messages = ReadScreenTest.server("api/v1/messages/list?folder=" + folder).getJSONObject("body").getJSONArray("messages");
        List<String> mails = new ArrayList<String>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject mail = messages.getJSONObject(i);
            // A flagged, read mail gives "To flag flagged", and an unread, unflagged one gives "To
            // spam unread".
            mails.add(mail.getString("subject") + (mail.getBoolean("flagged") ? " flagged" : "") + (mail.getBoolean("unread") ? " unread" : ""));
        }
        return mails;
    }

    private static String title(Activity main) {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(((AppCompatActivity) main).getSupportActionBar().getTitle());
    }

    /** The subjects the mails list holds, in its order. */
    private static BaseMailMessagesAdapter mails(Activity main) {
        // Returns the adapter itself. It unwraps the endless adapter and then the banners wrapper
        // to reach the first adapter, which holds the mails the tests index.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        return (BaseMailMessagesAdapter) ((BannersAdapterWrapper)
                ((EndlessAdapter) list.getAdapter()).getWrappedAdapter()).getFirstAdapter();
    }

    private static List<String> subjects(Activity main) {
        BaseMailMessagesAdapter mails = mails(main);
        List<String> subjects = new ArrayList<String>();
        // Indexes the mails adapter, so the subjects come out in the adapter's order.
        for (int i = 0; i < mails.getItemCount(); i++) {
            subjects.add(mails.getMessage(i).getSubject());
        }
        return subjects;
    }

    /**
     * The pull hands over to the listener the screen set on the refresh layout once the layout's
     * spinner animation ends, which Robolectric's view animations never report; so the listener is
     * called as the layout calls it.
     */
    static void pull(Activity main) throws Exception {
        // Reaches by reflection into the private mListener field of the support library's
        // SwipeRefreshLayout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe))).onRefresh();
        AppRun.idle();
    }

    /** Scrolls the mails list down as a finger would until it ends, waiting for what its end loads. */
    private static void scrollToEnd(Activity main) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Scrolls 200 px at a time, up to 1000 times. At the bottom it waits with AppRun.idle for
        // the next page and stops only if the list still cannot scroll; otherwise it keeps going.
        // After 1000 steps it returns without failing.
        for (int i = 0; i < 1000; i++) {
            list.scrollBy(0, 200);
            shadowOf(Looper.getMainLooper()).idle();
            if (!list.canScrollVertically(1)) {
                AppRun.idle();
                if (!list.canScrollVertically(1)) {
                    return;
                }
            }
        }
    }

    /** Taps the toolbar's navigation button, which slides the folders page in. */
    private static void openFoldersPage(Activity main) throws Exception {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Taps every ImageButton among the toolbar's children, the navigation button among
            // them.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppRun.idle();
    }

    /** Taps the folder's row on the folders page. */
    static void chooseFolder(Activity main, String name) throws Exception {
        ListView folders = (ListView) main.findViewById(R.id.folders);
        for (int i = 0; i < folders.getCount(); i++) {
            // Matches by the folder's display name; with no break, every matching row is tapped.
            if (name.equals(((MailBoxFolder) folders.getItemAtPosition(i)).getName(main))) {
                folders.performItemClick((View) null, i, i);
            }
        }
        AppRun.idle();
    }

    public static String[] notes(int count) {
        // notes(3) gives Note 0, Note 1 and Note 2.
        String[] subjects = new String[count];
        for (int i = 0; i < count; i++) {
            subjects[i] = "Note " + i;
        }
        return subjects;
    }

    /** Bob signs in on the server at 127.0.0.1:port and sends alice one mail per subject. */
    public static void bobSends(int port, String... subjects) throws Exception {
        // One session serves all the subjects, and each subject is posted as one mail with the
        // body hi.
        String token = token(port, BOB, "bob-secret");
        for (String subject : subjects) {
            post(port, "cgi-bin/sentmsg", token, "to", AppRun.ALICE, "subject", subject, "body", "hi");
        }
    }

    /** Signs in on the server at 127.0.0.1:port as another client would and returns the session token. */
    static String token(int port, String login, String password) throws Exception {
        // Pulls the token out of the JSON text with a regex. The leading .* is greedy, so the last
        // token field wins, and without a match replaceAll returns the whole response unchanged.
        return post(port, "api/v1/auth/login", null, "login", login, "password", password)
                .replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
    }

    static String post(int port, String path, String session, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // Params alternate name and value, and only values are URL-encoded. ("id", "5", "id", "6")
        // gives id=5&id=6, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        connection.setDoOutput(true);
        if (session != null) {
            // The session travels as the Mpop cookie; a null session sends no cookie, as at login.
            connection.setRequestProperty("Cookie", "Mpop=" + session);
        }
        // setDoOutput makes the request a POST; the body is written and closed before the response
        // is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The \A delimiter makes the whole stream one token, and an empty body returns "". An
        // error status makes getInputStream throw an IOException.
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
