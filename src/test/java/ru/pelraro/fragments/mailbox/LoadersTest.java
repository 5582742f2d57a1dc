/*
 * Checks two loaders that read the database and answer through a callback on the main thread. Each
 * callback adds what it got to mLoaded, and awaitAnswer pumps the main looper until an answer or a
 * toast appears. Assertions are safe only after awaitAnswer returns.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Collects whatever the callbacks hand over; awaitAnswer stops waiting as soon as it is
     * non-empty.
     */
    private final List<Object> mLoaded = new ArrayList<Object>();

    /**
     * The loaders answer on the main thread once the database thread is done.
     */
    private void awaitAnswer() throws InterruptedException {
        // Waits at most 3000 rounds of 10 ms, about 30 s, and stops early on a result or on any
        // toast. Callbacks posted to the main looper run only when it is idled here.
        for (int i = 0; i < 3000 && mLoaded.isEmpty() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theAccountsFoldersAreHandedOver() throws Exception {
        // Creates two folders for the same account, one of them with id 0, and both are expected
        // back.
        for (long id : new long[]{950L, 0L}) {
            MailBoxFolder folder = new MailBoxFolder("f" + id, id);
            folder.setAccountName("alice@mail.example");
            MailContentProvider.getFoldersDao(mContext).create(folder);
        }
        new FoldersLoader(mContext, new FoldersLoader.FoldersCallback() {
            @Override
            public void onFoldersLoaded(List<MailBoxFolder> folders) {
                mLoaded.addAll(folders);
            }
        }).loadFolders("alice@mail.example");
        awaitAnswer();

        assertEquals(2, mLoaded.size());
    }

    @Test
    public void aFilterIsHandedOverAndAMissingOneToasted() throws SQLException, InterruptedException {
        MailContentProvider.getFilterDao(mContext).create(new Filter("7", "alice@mail.example", 0L, true));
        FilterLoader loader = new FilterLoader(mContext, new FilterLoader.FilterCallback() {
            @Override
            public void onFilterLoaded(Filter filter) {
                mLoaded.add(filter);
            }
        });
        loader.requestFilter("7", "alice@mail.example");
        awaitAnswer();
        assertEquals(1, mLoaded.size());
        // A filter that is found shows no toast.
        assertNull(ShadowToast.getLatestToast());

        // Without clearing, the earlier result would end the next wait at once, before the toast
        // appeared.
        mLoaded.clear();
        // No filter "8" exists, so the loader shows a toast instead of calling back.
        loader.requestFilter("8", "alice@mail.example");
        awaitAnswer();
        assertEquals("Unable to load the filter", ShadowToast.getTextOfLatestToast());
    }
}
