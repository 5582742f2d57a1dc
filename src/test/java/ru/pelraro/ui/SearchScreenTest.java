/*
 * Robolectric tests sign in against the local mail server, open the search activity from the main
 * toolbar's search item, submit a word through the keyboard's search action, and check the screen
 * text, what the results list draws and the local mails database. A search finds mail that is
 * stored locally as well as mail that only the server has, and saves the server's results locally.
 * The empty result is not a child view, so it is checked through what the list draws.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.my.mail.R;

import ru.pelraro.AppRun;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * The search screen, opened by the main screen's search item against the mail API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SearchScreenTest {

    /**
     * The search activity started in setUp; each test searches in it.
     */
    private Activity mSearch;

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
        Activity main = AppRun.signIn(AppRun.launch(), AppRun.ALICE, AppRun.ALICE_PASSWORD);
        shadowOf(main).clickMenuItem(R.id.toolbar_action_search);
        AppRun.idle();
        mSearch = AppRun.next();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    private String search(String word) throws Exception {
        TextView field = (TextView) mSearch.findViewById(R.id.search_field);
        field.setText(word);
        // Fires the same action a keyboard's search key sends; idling lets the search finish
        // before the dump.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.idle();
        return AppRun.dump(mSearch);
    }

    private static boolean stored(String id) throws Exception {
        // countOf() > 0 turns the lookup into a yes or no.
        return MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication()).queryBuilder().where().eq("_id", id).countOf() > 0;
    }

    /** The texts the list draws: its rows' and its own (the empty result is drawn so). */
    private String drawnByList() {
        final StringBuilder drawn = new StringBuilder();
        ((RecyclerView) mSearch.findViewById(R.id.recycler_view)).draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawn.append(text, start, end);
            }
        });
        return drawn.toString();
    }

    @Test
    public void aWordFindsTheStoredAndTheServersMailAndAWordFoundNowhereShowsTheEmptyResult() throws Exception {
        assertTrue(stored("1002"));
        // 1006 exists only on the server before the search.
        assertFalse(stored("1006"));

        String results = search("Carol");
        for (String subject : new String[] {"Project plan", "Design review", "Budget", "Re: Kick-off"}) {
            assertTrue(results, results.contains(subject));
        }
        // The search stored the server's result locally.
        assertTrue(stored("1006"));
        assertFalse(drawnByList().contains("No mail found"));

        results = search("zebra");
        assertFalse(results, results.contains("Carol Chen"));
        // Equality, not containment: nothing but the empty message is drawn.
        assertEquals("No mail found", drawnByList());
    }

    @Test
    public void anOpenedResultShowsInTheSearchReadScreen() throws Exception {
        search("Carol");
        ReadActivity<?> read = (ReadActivity<?>) ReadScreenTest.openMail(mSearch, "Design review");

        // A mail opened from search results opens in ReadSearchActivity and shows the server-only
        // mail 1006.
        assertTrue(read instanceof ReadSearchActivity);
        assertEquals("1006", read.getCurrentMessageId());
        assertTrue(ReadScreenTest.shownBody(read).contains("<p>The review is on Thursday.</p>"));
    }
}
