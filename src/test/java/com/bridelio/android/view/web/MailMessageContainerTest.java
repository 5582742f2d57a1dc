/*
 * Robolectric tests of MailMessageContainer. One lays out a tall header in a 480 by 300 container
 * and checks that scrolling moves the header up by the scrolled amount, stops at an end and
 * returns to zero. The other checks that starting and finishing a text selection action mode on
 * the web view reports exactly one start and one finish.
 */
package com.bridelio.android.view.web;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailMessageContainerTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, set up through
     * resume.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void scrollingMovesTheHeaderAwayFirstAndStopsAtTheEnd() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        MailMessageContainer container = (MailMessageContainer) inflater.inflate(R.layout.mailview_message_container, null);
        View header = inflater.inflate(R.layout.mailview_header, null);
        ((TextView) header.findViewById(R.id.mailbox_mailmessage_content_theme)).setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15");
        // The fifteen-line subject set just before makes the header tall, so the 300-pixel
        // container has room to scroll it away.
        container.setHeader(header);
        activity.setContentView(container);
        // Exact 480 by 300 specs keep the scroll limits independent of the activity window size.
        container.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 480, 300);

        container.scrollBy(0, 50);
        assertEquals(50, container.getScrollContainerY());
        // The header moves with the scroll: 50 down puts its top at -50.
        assertEquals(-50, header.getTop());

        // A scroll far past the content must clamp, so a further 1000 leaves the position
        // unchanged.
        container.scrollBy(0, 100000);
        int end = container.getScrollContainerY();
        container.scrollBy(0, 1000);
        assertEquals(end, container.getScrollContainerY());
        // Scrolling back past the start clamps at 0 and brings the header back to top 0.
        container.scrollBy(0, -100000);
        assertEquals(0, container.getScrollContainerY());
        assertEquals(0, header.getTop());
    }

    @Test
    public void aTextSelectionIsReportedOnceWhenItStartsAndWhenItEnds() {
        // Only the web view of a fresh container is used; its parent is set as content so the view
        // is attached before the action mode starts.
        BaseWebView webView = new MailMessageContainer(activity).getWebView();
        final StringBuilder events = new StringBuilder();
        webView.addActionModeListener(new BaseWebView.ActionModeListener() {
            @Override
            public void onActionModeStarted() {
                events.append("started ");
            }

            @Override
            public void onActionModeFinished() {
                events.append("finished");
            }
        });
        activity.setContentView((View) webView.getParent());
        webView.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        webView.finishActionMode();
        // Exactly one of each, in order; a repeated report would show as an extra word.
        assertEquals("started finished", events.toString());
    }
}
