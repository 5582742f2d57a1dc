/*
 * Checks that MenuAdapter flattens its sections into one list, each a header row followed by its
 * items. Headers are disabled and items are enabled.
 */
package ru.pelraro.fragments.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private MenuAdapter.MenuItem2 item(String title) {
        // A null icon and zero are enough, because only titles are checked.
        return new MenuAdapter.MenuItem2(null, 0, title);
    }

    @Test
    public void eachSectionIsAHeaderFollowedByItsItems() {
        MenuAdapter menu = new MenuAdapter(context,
                new SectionedAdapter.Section2("Mail", new MenuItemAdapter(context, Arrays.asList(item("Inbox"), item("Sent")))),
                new SectionedAdapter.Section2("Other", new MenuItemAdapter(context, Arrays.asList(item("Settings")))));
        FrameLayout parent = new FrameLayout(context);

        // 2 headers plus 3 items gives 5 rows: 0 Mail, 1 Inbox, 2 Sent, 3 Other, 4 Settings.
        assertEquals(5, menu.getCount());
        assertEquals("Mail", ((TextView) menu.getView(0, null, parent).findViewById(com.my.mail.R.id.text)).getText().toString());
        assertEquals("Sent", ((MenuAdapter.MenuItem2) menu.getItem(2)).getTitle());
        assertEquals("Other", ((TextView) menu.getView(3, null, parent).findViewById(com.my.mail.R.id.text)).getText().toString());
        assertEquals("Settings", ((TextView) menu.getView(4, null, parent).findViewById(com.my.mail.R.id.text)).getText().toString());
        // Header rows cannot be selected, while item rows can.
        assertFalse(menu.isEnabled(3));
        assertTrue(menu.isEnabled(4));
    }
}
