package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.my.mail.R;

import ru.pelraro.AppRun;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.view.slide.SlideStackView;

/**
 * The main screen's jobs, run from the launcher against the mail API stand-in: a folder's list
 * refreshed from the server and paged at its end, the virtual folders, and the folders page's
 * choice of folder and of account.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String BOB = "bob@mail.example";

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
        assertEquals("Inbox (1)", title(main));

        bobSends(mPort, "Fresh news");
        pull(main);

        assertTrue(AppRun.dump(main).contains("Fresh news"));
        assertEquals("Inbox (2)", title(main));
    }

    @Test
    public void theEndOfTheListLoadsTheNextPage() throws Exception {
        bobSends(mPort, notes(65));
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        assertEquals(60, subjects(main).size());

        scrollToEnd(main);

        assertEquals(67, subjects(main).size());
        assertTrue(AppRun.dump(main).contains("Project plan"));
    }

    @Test
    public void virtualFoldersListTheUnreadAndTheFlaggedMailOfAllFolders() throws Exception {
        bobSends(mPort, notes(65));
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);

        chooseFolder(main, "All unread");
        scrollToEnd(main);
        List<String> unread = subjects(main);
        assertEquals(66, unread.size());
        assertEquals("Lunch on Friday?", unread.get(65));
        assertFalse(unread.contains("Project plan") || unread.contains("You have won") || unread.contains("Door code"));
        String screen = AppRun.dump(main);
        assertTrue(screen, screen.contains("Note 0") && screen.contains("Lunch on Friday?"));

        chooseFolder(main, "All flagged");
        assertEquals("All flagged", title(main));
        assertEquals(Arrays.asList("Project plan"), subjects(main));
    }

    @Test
    public void choosingAFolderShowsItsMailAndName() throws Exception {
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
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
        AppRun.signIn(AppRun.launch(), BOB, "bob-secret");
        Activity login = AppRun.open(new Intent(RuntimeEnvironment.getApplication().getString(R.string.action_login))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Activity main = AppRun.signIn(login, AppRun.ALICE, AppRun.ALICE_PASSWORD);
        assertEquals(Arrays.asList("Project plan", "Lunch on Friday?"), subjects(main));

        openFoldersPage(main);
        Spinner accounts = (Spinner) main.findViewById(R.id.accounts);
        for (int i = 0; i < accounts.getCount(); i++) {
            if (BOB.equals(accounts.getItemAtPosition(i))) {
                accounts.setSelection(i);
            }
        }
        AppRun.idle();

        assertEquals(Arrays.asList("Welcome"), subjects(main));
        ListView folders = (ListView) main.findViewById(R.id.folders);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < folders.getCount(); i++) {
            names.add(((MailBoxFolder) folders.getItemAtPosition(i)).getName(main));
        }
        assertTrue(names.contains("Family"));
    }

    private static String title(Activity main) {
        return String.valueOf(((AppCompatActivity) main).getSupportActionBar().getTitle());
    }

    /** The subjects the mails list holds, in its order. */
    private static List<String> subjects(Activity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        BaseMailMessagesAdapter mails = (BaseMailMessagesAdapter) ((BannersAdapterWrapper)
                ((EndlessAdapter) list.getAdapter()).getWrappedAdapter()).getFirstAdapter();
        List<String> subjects = new ArrayList<String>();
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
    private static void pull(Activity main) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe))).onRefresh();
        AppRun.idle();
    }

    /** Scrolls the mails list down as a finger would until it ends, waiting for what its end loads. */
    private static void scrollToEnd(Activity main) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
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
            if (name.equals(((MailBoxFolder) folders.getItemAtPosition(i)).getName(main))) {
                folders.performItemClick((View) null, i, i);
            }
        }
        AppRun.idle();
    }

    public static String[] notes(int count) {
        String[] subjects = new String[count];
        for (int i = 0; i < count; i++) {
            subjects[i] = "Note " + i;
        }
        return subjects;
    }

    /** Bob signs in on the server at 127.0.0.1:port and sends alice one mail per subject. */
    public static void bobSends(int port, String... subjects) throws Exception {
        String login = post(port, "api/v1/auth/login", null, "login", BOB, "password", "bob-secret");
        String token = login.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        for (String subject : subjects) {
            post(port, "cgi-bin/sentmsg", token, "to", AppRun.ALICE, "subject", subject, "body", "hi");
        }
    }

    static String post(int port, String path, String session, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        connection.setDoOutput(true);
        if (session != null) {
            connection.setRequestProperty("Cookie", "Mpop=" + session);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
