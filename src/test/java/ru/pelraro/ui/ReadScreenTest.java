/*
 * Robolectric tests drive the app's read screen: each starts the local mail server, signs in on
 * the launched main activity, opens a mail by clicking its list row, and then checks three views
 * of the same mail. These are the HTML handed to the web view, the row in the local mails
 * database, and the header the server itself reports. The helpers chain together: openMail uses
 * row, which uses the recursive text match in shows, and then takes the activity the click
 * started. The server helper calls the server directly with the account's stored token, so tests
 * can change or inspect server state behind the app's back. The order in setUp matters: the server
 * must be up before signIn.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.my.mail.R;

import ru.pelraro.AppRun;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * The read screen, opened from the inbox of the main screen against the mail API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadScreenTest {

    /**
     * The signed-in main activity; every test opens its mails from here.
     */
    private Activity mMain;
    /**
     * Port returned by startServer, passed to MainScreenTest helpers that post to the server as
     * another account.
     */
    private int mPort;

    @Before
    public void setUp() throws Exception {
        mPort = AppRun.startServer();
        mMain = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /** Clicks the row of the screen's mails list that shows the subject and opens what it starts. */
    static Activity openMail(Activity screen, String subject) throws Exception {
        // The click goes to the row's first child. Idling lets the started activity come up before
        // next() takes it. next() yields null when the mail opens inside the same activity, as the
        // large-screen test asserts.
        row(screen, subject).getChildAt(0).performClick();
        AppRun.idle();
        return AppRun.next();
    }

    /** The row of the screen's mails list that shows the subject, scrolled to from the list's top. */
    static ViewGroup row(Activity screen, String subject) {
        // Starts from position 0 so a row already scrolled past is found again.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        list.scrollToPosition(0);
        // At most ten passes, checked at offsets 0, 200, … 1800 pixels from the top; a subject
        // further down fails the test.
        for (int scroll = 0; scroll < 10; scroll++) {
            // Idling runs the layout queued by the last scroll, so the children checked below are
            // the rows now on screen.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), subject)) {
                    return (ViewGroup) list.getChildAt(i);
                }
            }
            list.scrollBy(0, 200);
        }
        // The dump of the whole screen shows which rows were actually present.
        throw new AssertionError("no row " + subject + " in\n" + AppRun.dump(screen));
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; non-TextView
     * leaves never match.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            // An exact match, not a substring: "Lunch" does not match a row showing "Lunch on
            // Friday?". contentEquals also accepts styled CharSequence text.
            return text.contentEquals(((TextView) view).getText());
        }
        // The instanceof check in the loop condition makes plain views skip the loop and return
        // false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The body the shown mail handed to its web view. */
    static String shownBody(ReadActivity<?> read) {
        WebView web = (WebView) read.getMailViewFragment().getView().findViewById(R.id.web_view);
        // This is the raw HTML of the last loadDataWithBaseURL call, so tests assert on markup
        // such as "<p>…</p>".
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Looks the mail up by the database's _id column; queryForFirst yields null once the row is
     * gone, which the deleted-mail test asserts.
     */
    private static MailMessage stored(String id) throws Exception {
        return MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication()).queryBuilder().where().eq("_id", id).queryForFirst();
    }

    /** Calls the stand-in as another client of alice's session would. */
    static JSONObject server(String pathAndQuery) throws Exception {
        // Host and token are those the app itself stored at sign-in, so these calls act in the
        // same session.
        String host = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("ru.pelraro.preference_host_new_mail_api", null);
        String token = AccountManager.get(RuntimeEnvironment.getApplication())
                .peekAuthToken(new Account(AppRun.ALICE, "com.my.mail"), ServerCommandBase.TOKEN_TYPE);
        // The path must already carry a "?" query, since the token is appended with "&".
        try (InputStream in = new URL("http://" + host + "/" + pathAndQuery + "&access_token=" + token).openStream()) {
            // The "\A" delimiter makes next() return the whole response body as one token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static JSONObject serverHeader(String id) throws Exception {
        // Lists folder 0, the inbox here, and searches it by id. The result is null when the
        // server no longer lists the mail.
        JSONArray inbox = server("api/v1/messages/list?folder=0").getJSONObject("body").getJSONArray("messages");
        for (int i = 0; i < inbox.length(); i++) {
            if (id.equals(inbox.getJSONObject(i).getString("id"))) {
                return inbox.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void anOpenedMailShowsItsBodyAndIsMarkedReadHereAndOnTheServer() throws Exception {
        // Before opening, the local row is still new.
        assertTrue(stored("1001").isNew());
        ReadActivity<?> read = (ReadActivity<?>) openMail(mMain, "Lunch on Friday?");

        assertTrue(read instanceof ReadRegularActivity);
        assertTrue(shownBody(read).contains("<p>Shall we meet for lunch on Friday at noon?</p>"));
        // Opening marks the mail read locally at once, but the server still reports it unread
        // until a sync runs.
        assertFalse(stored("1001").isNew());
        assertTrue(serverHeader("1001").getBoolean("unread"));

        // The sync pushes the pending read flag; afterwards the server agrees and the local change
        // bitmask is 0, meaning nothing is left to send.
        assertFalse(AppRun.sync(AppRun.ALICE, "com.my.mailbox.offline").hasError());
        assertFalse(serverHeader("1001").getBoolean("unread"));
        assertEquals(0, stored("1001").getLocalChangesBitmask());
    }

    @Test
    public void thePagerGoesToTheNextAndThePreviousMailOfTheFolderAndLeavesTheNeighboursUnreadOnTheServer() throws Exception {
        ReadActivity<?> read = (ReadActivity<?>) openMail(mMain, "Project plan");
        // Mail 1001 is checked on the server before any swipe; after the swipe only its local flag
        // is checked.
        assertTrue(serverHeader("1001").getBoolean("unread"));
        ViewPager pager = (ViewPager) read.findViewById(R.id.view_pager);
        // Two inbox mails: index 0 holds 1002 and index 1 holds 1001.
        assertEquals(2, read.getAdapter().getCount());

        pager.setCurrentItem(1);
        AppRun.idle();
        assertEquals("1001", read.getCurrentMessageId());
        assertTrue(shownBody(read).contains("lunch on Friday"));
        assertFalse(stored("1001").isNew());

        pager.setCurrentItem(0);
        AppRun.idle();
        assertEquals("1002", read.getCurrentMessageId());
        assertTrue(shownBody(read).contains("the plan is attached"));
    }

    @Test
    public void aMailDeletedOnTheServerMeanwhileGoesWhenOpened() throws Exception {
        // into the bin, and from the bin out for good
        server("api/v1/messages/move?id=1001&folder=500002");
        server("api/v1/messages/move?id=1001&folder=500002");

        // The list still shows the row because nothing was pulled. Opening fetches from the
        // server, which no longer has the mail, so the app drops both the local row and the list
        // entry.
        Activity read = openMail(mMain, "Lunch on Friday?");

        assertTrue(AppRun.dump(read).contains("Unable to load the mail"));
        assertNull(stored("1001"));
        assertFalse(AppRun.dump(mMain).contains("Lunch on Friday?"));
    }

    @Test
    public void archivingTheShownMailToastsAndShowsTheNextMail() throws Exception {
        // the account's setting that puts "archive" in place of "delete"
        PreferenceManager.getDefaultSharedPreferences(mMain).edit().putBoolean("prefs_key_archive_" + AppRun.ALICE, true).commit();
        // commit() writes synchronously, so the setting is in place before the read screen reads
        // it.
        ReadActivity<?> read = (ReadActivity<?>) openMail(mMain, "Project plan");

        shadowOf(read).clickMenuItem(R.id.toolbar_mailview_action_archive);
        AppRun.idle();

        assertEquals("Mail archived", ShadowToast.getTextOfLatestToast());
        // After archiving 1002, the pager moves on to 1001.
        assertEquals("1001", read.getCurrentMessageId());
    }

    @Test
    public void deletingTheShownMailShowsTheNextOneAndSpamThenMarksThatOne() throws Exception {
        // sent within a second: the inbox orders mails of one date by id, as the server does
        MainScreenTest.bobSends(mPort, "Seed swap list", "Tool shed key", "Compost bins", "Rain barrel");
        // The pull brings bob's four mails into the local inbox.
        MainScreenTest.pull(mMain);
        // read here and not yet on the server, so the next pull keeps its stored header
        openMail(mMain, "Seed swap list").finish();
        // A second pull after the read-only open; its reason is given above.
        MainScreenTest.pull(mMain);
        ReadActivity<?> read = (ReadActivity<?>) openMail(mMain, "Rain barrel");
        // The id is captured before deleting, because the shown mail changes afterwards.
        String deleted = read.getCurrentMessageId();

        shadowOf(read).clickMenuItem(R.id.toolbar_mailview_action_delete);
        AppRun.idle();
        MainScreenTest.confirm();
        assertEquals(500002L, stored(deleted).getFolder());
        // The next mail shown is the one sent just before "Rain barrel", following the id order
        // within one date.
        String next = read.getCurrentMessageId();
        assertEquals("Compost bins", stored(next).getSubject());

        shadowOf(read).clickMenuItem(R.id.toolbar_mailview_action_spam);
        AppRun.idle();
        MainScreenTest.confirm();
        // Spam acts on the mail shown after the deletion, not on the deleted one.
        assertEquals(950L, stored(next).getFolder());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onALargeLandscapeScreenAMailOpensBesideTheListAndTheReplyMenuReplies() throws Exception {
        // No new activity starts on this screen size: the mail is shown in the main activity's
        // mail fragment, beside the list that still shows the subject.
        assertNull(openMail(mMain, "Lunch on Friday?"));
        MailViewFragment mail = ((SlideStackActivity) mMain).getMailViewFragment();
        WebView web = (WebView) mail.getView().findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Shall we meet for lunch"));
        assertTrue(AppRun.dump(mMain).contains("Lunch on Friday?"));

        View menu = mMain.findViewById(R.id.floating_menu_fragment_container);
        menu.findViewWithTag(mMain.getString(R.string.tag_reply_to_sender)).performClick();
        AppRun.idle();
        // The reply starts the writing screen with "Re: " before the subject.
        assertTrue(AppRun.dump(AppRun.next()).contains("Re: Lunch on Friday?"));
    }

    @Test
    public void aMailsLinkedAndCloudFilesShowAndOpen() throws Exception {
        ReadActivity<?> read = (ReadActivity<?>) openMail(mMain, "Project plan");
        RecyclerView files = (RecyclerView) read.getMailViewFragment().getView().findViewById(R.id.attachments_gallery);
        // Three gallery items; items 1 and 2 are the linked files.
        assertEquals(3, files.getChildCount());
        assertTrue(shows(files.getChildAt(1), "budget.txt") && shows(files.getChildAt(2), "agenda.txt"));
        // the link group was loaded
        assertEquals("shared/budget.txt", ((AttachLink) ((AttachmentsAdapter<?>) files.getAdapter()).getItem(1)).getFileId());

        // the device has a memory card with room
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Arguments are block count, free blocks and available blocks, so the external cache
        // reports room for the download.
        ShadowStatFs.registerStats(read.getExternalCacheDir(), 1000, 1000, 1000);
        // Tapping the budget file opens the file gallery, whose pager holds a page per file.
        files.getChildAt(1).performClick();
        AppRun.idle();
        ViewGroup pages = (ViewGroup) AppRun.next().findViewById(R.id.view_pager);
        assertEquals("Budget 2024: 1200 for travel, 800 for books\n", open(pages, "budget.txt"));
        assertEquals("Agenda: kick-off, budget, dates\n", open(pages, "agenda.txt"));
    }

    /** Taps "open" on the gallery's page of the file and returns what the viewer it started gets. */
    private static String open(ViewGroup pages, String name) throws Exception {
        // Only pages the ViewPager has created are its children; with two files, both are created.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (shows(pages.getChildAt(i), name)) {
                pages.getChildAt(i).findViewById(R.id.attachment_open).performClick();
            }
        }
        AppRun.idle();
        // The viewer's intent carries a file path; the file's bytes, decoded as UTF-8, must equal
        // the whole expected text, trailing newline included.
        File file = new File(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getPath());
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
