/*
 * Checks how banners from the ad server sit among the mail rows of the list, and what taps on the
 * rows do. Each test starts the local server, signs in, lays the list out and then reads each
 * row's visible text through texts. That text tells banner rows, which hold an "Ad" label after
 * their title, from mail rows, and it supplies the subjects that are compared with the opened
 * mail. tearDown stops the server after every test, so each test must start its own.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.my.mail.R;

import ru.pelraro.AppRun;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.ui.MainScreenTest;
import ru.pelraro.ui.ReadActivity;

/**
 * The in-mail banners of the ad server among the rows of the mail list (a screen tall enough to
 * show every row).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class BannersInListTest {

    @After
    public void tearDown() {
        // Every test calls startServer itself, so stopping it here after each test means no server
        // outlives the test that started it.
        AppRun.stopServer();
    }

    /**
     * Walks the view tree depth first and returns each TextView's text followed by "|", in child
     * order; other leaf views add nothing. For example, a row holding the texts "Notes" and "Ad"
     * gives "Notes|Ad|", so a row's first text always ends at the first "|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder out = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is neither a TextView nor
        // a ViewGroup ends the loop at once and yields "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * The ad server's settings put the first banner at row 2 and each next one 10 rows on (first 2,
     * interval 10), one row per banner it sent, once the folder holds enough mail.
     */
    @Test
    public void bannersGoAtTheFirstRowAndThenEveryIntervalRows() throws Exception {
        // The expected pattern below has 14 mail rows, so the twelve notes plus the mail already
        // in the inbox are enough for a second banner at row 12.
        MainScreenTest.bobSends(AppRun.startServer(), MainScreenTest.notes(12));
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        // The dump doubles as the assertion message, so a failure shows the whole screen.
        String screen = AppRun.dump(main); // lays the rows out

        ViewGroup list = (ViewGroup) main.findViewById(R.id.recycler_view);
        StringBuilder kinds = new StringBuilder();
        StringBuilder banners = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = texts(list.getChildAt(i));
            // A title always comes before the label, so the label shows up as "|Ad|" and a subject
            // that merely ends in "Ad" does not match.
            boolean banner = row.contains("|Ad|");
            kinds.append(banner ? 'B' : 'M');
            // For a banner row this keeps only its title and the following "|"; mail rows add
            // nothing, so banners lists the titles in row order.
            banners.append(banner ? row.substring(0, row.indexOf('|') + 1) : "");
        }
        // B sits at index 2 and at 2 + 10 = 12 in a 16-row list.
        assertEquals(screen, "MMBMMMMMMMMMBMMM", kinds.toString());
        assertEquals("Notes|Maps|", banners.toString());
    }

    /** A tap on the row below each banner, and on the last row, opens that row's mail. */
    @Test
    public void eachRowBelowABannerOpensItsOwnMail() throws Exception {
        MainScreenTest.bobSends(AppRun.startServer(), MainScreenTest.notes(12));
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        AppRun.dump(main); // lays the rows out

        ViewGroup list = (ViewGroup) main.findViewById(R.id.recycler_view);
        // Starts at 1 because each step looks at the row above.
        for (int i = 1; i < list.getChildCount(); i++) {
            // With the layout checked above, this picks row 3, row 13 (the rows under the banners
            // at 2 and 12) and row 15, the last row.
            if (texts(list.getChildAt(i - 1)).contains("|Ad|") || i == list.getChildCount() - 1) {
                String row = texts(list.getChildAt(i));
                ((ViewGroup) list.getChildAt(i)).getChildAt(0).performClick();
                // Lets the click's activity start run before next() reads the started activity.
                AppRun.idle();
                String id = ((ReadActivity<?>) AppRun.next()).getCurrentMessageId();
                // Reads the opened message's subject from the mails table by its _id.
                String subject = MailContentProvider.getMailsDao(main).queryForEq("_id", id).get(0).getSubject();
                // The subject must appear as one whole "|"-bounded segment of the tapped row, so
                // opening a neighbouring row's mail would fail here.
                assertTrue(row + " opened " + subject, row.contains("|" + subject + "|"));
            }
        }
    }

    /**
     * A click on a banner stores its click statistics and its tracking link (here one address); the advertising
     * sync sends them, following the link's redirect. A statistic that fails is kept for the next sync and dropped after its fifth try.
     */
    @Test
    public void aBannersClickStatisticsReachTheAdServerByTheAdvertisingSync() throws Exception {
        // The port is kept so the server's counters can be read after the sync.
        int port = AppRun.startServer();
        MainScreenTest.bobSends(port, "Hi");
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        AppRun.dump(main);
        String dead;
        // Port 0 picks a free port, and the socket closes at the end of the block, so nothing
        // listens on that address and every send to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + socket.getLocalPort() + "/ads/stat?banner=2&type=click";
        }
        // left by earlier syncs that could not send them
        MailContentProvider.getAdvertisingUrlDao(main).executeRaw("INSERT INTO advertising (url, attempt_count) VALUES (?, 0), (?, 4)", dead, dead + "&again");

        ViewGroup list = (ViewGroup) main.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The banner is found by its title being the row's first text; its first child takes
            // the click.
            if (texts(list.getChildAt(i)).startsWith("Notes|")) {
                ((ViewGroup) list.getChildAt(i)).getChildAt(0).performClick();
            }
        }
        // Lets the click's work finish before the sync runs.
        AppRun.idle();
        assertFalse(AppRun.sync(AppRun.ALICE, "com.my.mailbox.content.advertising").hasError());

        try (InputStream in = new URL("http://127.0.0.1:" + port + "/ads/stats").openStream()) {
            // The "\A" delimiter makes Scanner return the whole response as one token.
            JSONObject hits = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // One hit on the click address and one on its redirect target show that the link was
            // sent once and its redirect followed.
            assertEquals(1, hits.getInt("1:click"));
            assertEquals(1, hits.getInt("1:redirect"));
        }
        // The row that had 0 attempts fails once more and stays with 1; the row that had 4
        // attempts fails for the fifth time and is removed, so one row is left.
        List<AdvertisingUrl> left = MailContentProvider.getAdvertisingUrlDao(main).queryForAll();
        assertEquals(1, left.size());
        assertEquals(dead, left.get(0).getUrl());
        assertEquals(1, left.get(0).getAttemptCount());
    }
}
