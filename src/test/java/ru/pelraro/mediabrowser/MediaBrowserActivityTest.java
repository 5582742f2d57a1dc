/*
 * Runs MediaBrowserActivity against a media provider registered under the media authority, so the
 * activity's MediaStore queries return two images and a video that share one bucket. The test
 * waits for the loaders to fill the grid, picks the first two tiles, taps done and expects
 * RESULT_OK with a set of File objects. MediaProvider answers any query using the caller's
 * projection, which also lets MainScreenTest register it for the contacts authority.
 */
package ru.pelraro.mediabrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.app.R;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowserActivityTest {

    /** The device's media store: two images and a video in one bucket. */
    public static class MediaProvider extends ContentProvider {

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the columns asked for; add fills each one by name.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Paths without /images/ or /video/ get a cursor with the columns but no rows.
            if (uri.getPath().contains("/images/")) {
                // The modification dates 100, 200 and 150 give the newest-first order that the
                // clicks below rely on.
                add(cursor, 1, "/sdcard/DCIM/a.jpg", 100);
                add(cursor, 2, "/sdcard/DCIM/b.jpg", 200);
            } else if (uri.getPath().contains("/video/")) {
                add(cursor, 3, "/sdcard/DCIM/v.mp4", 150);
            }
            return cursor;
        }

        /**
         * Builds the row by looking up each cursor column in a map, so a requested column this
         * provider does not know gets null instead of shifting the other values.
         */
        private static void add(MatrixCursor cursor, long id, String path, long date) {
            Map<String, Object> row = new HashMap<>();
            row.put(MediaStore.MediaColumns._ID, id);
            row.put(MediaStore.MediaColumns.DATA, path);
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, date);
            // Every row shares bucket 10, so all three items land in one bucket.
            row.put(MediaStore.Images.Media.BUCKET_ID, 10L);
            Object[] values = new Object[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(cursor.getColumnName(i));
            }
            cursor.addRow(values);
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as ready; the write methods below change nothing
            // and report that nothing changed.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void pickedMediaComeBackToTheCallerAsPaths() throws InterruptedException {
        // Registering under "media", MediaStore's authority, routes the activity's resolver
        // queries here.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.media_recycler_view);
        // the media store is read by loaders off the main thread
        for (int i = 0; i < 200 && grid.getChildCount() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, grid.getChildCount());

        // newest first: b.jpg, v.mp4, a.jpg
        grid.getChildAt(0).performClick();
        // Idles between the clicks so the first selection is handled before the second tap.
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(1).performClick();
        activity.findViewById(R.id.browser_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Set equality ignores order; the extra holds File objects, not path strings.
        assertEquals(new HashSet<>(Arrays.asList(new File("/sdcard/DCIM/b.jpg"), new File("/sdcard/DCIM/v.mp4"))),
                shadowOf(activity).getResultIntent().getSerializableExtra("EXT_FILE_SET"));
    }
}
