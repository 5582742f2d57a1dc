/*
 * Drives MailFileBrowserActivity over a small tree that is created under the external storage
 * directory before every test: a Docs folder holding report.pdf, plus notes.txt and README at the
 * root. Helpers start the activity with the extra_only_folder flag, find rows by the name they
 * show, tap them and idle the main looper so that listing and selection updates run. The result
 * helper checks that the activity finished with RESULT_OK and returns the EXT_FILE_SET extra as
 * absolute path strings. The tests cover picking across folders, row order and icons, select all,
 * the toolbar path spinner and the folders-only mode.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.app.R;

@RunWith(RobolectricTestRunner.class)
public class MailFileBrowserActivityTest {

    private File root;

    @Before
    public void createFiles() throws IOException {
        root = Environment.getExternalStorageDirectory();
        new File(root, "Docs").mkdirs();
        write(new File(root, "Docs/report.pdf"));
        write(new File(root, "notes.txt"));
        write(new File(root, "README"));
    }

    private static void write(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        // Three bytes are written, so no file is empty.
        out.write(new byte[]{1, 2, 3});
        out.close();
    }

    private static MailFileBrowserActivity start(boolean onlyFolder) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("extra_only_folder", onlyFolder);
        // setup runs the activity through create, start and resume; the idle afterwards lets
        // posted listing work run.
        MailFileBrowserActivity activity = Robolectric.buildActivity(MailFileBrowserActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the rows shown, in order. */
    private static List<String> names(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        // Reads only the rows laid out as children, which is every row for a tree this small.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(nameView(list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static TextView nameView(View row) {
        View name = row.findViewById(R.id.file_name);
        // File rows carry file_name and folder rows carry directory_name; the cast fails if a row
        // has neither.
        return (TextView) (name != null ? name : row.findViewById(R.id.directory_name));
    }

    private static View row(Activity activity, String name) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (nameView(list.getChildAt(i)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // The message lists what was shown, so a missing row can be traced.
        throw new AssertionError(name + " not shown in " + names(activity));
    }

    private static void click(Activity activity, String name) {
        row(activity, name).performClick();
        idle();
    }

    private static List<String> result(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Paths come back here as a string list, unlike the File set that the media browser
        // returns.
        return shadowOf(activity).getResultIntent().getStringArrayListExtra("EXT_FILE_SET");
    }

    @Test
    public void pickedFilesFromTwoFoldersComeBackToTheCaller() {
        MailFileBrowserActivity activity = start(false);
        // Picks report.pdf inside Docs, goes back up with Back, then picks notes.txt. The
        // selection survives the change of folder, the button counts both files, and the result
        // lists the paths in the order they were picked.
        click(activity, "Docs");
        click(activity, "report.pdf");
        activity.onBackPressed();
        idle();
        click(activity, "notes.txt");
        Button attach = (Button) activity.findViewById(R.id.browser_done);
        assertEquals("Attach (2)", attach.getText().toString());

        attach.performClick();

        assertEquals(Arrays.asList(new File(root, "Docs/report.pdf").getAbsolutePath(),
                new File(root, "notes.txt").getAbsolutePath()), result(activity));
    }

    @Test
    public void folderListShowsDirectoriesFirstAndFilesWithTheirTypeIcons() {
        MailFileBrowserActivity activity = start(false);

        // Folders come first; README sorts before notes.txt, which matches a case-sensitive order
        // in which 'R' precedes 'n'.
        assertEquals(Arrays.asList("Docs", "README", "notes.txt"), names(activity));
        // Icons follow the extension: a text icon for .txt, the default icon for a name without an
        // extension, and a PDF icon for .pdf.
        assertEquals(R.drawable.ic_file_text, icon(row(activity, "notes.txt")));
        assertEquals(R.drawable.ic_file_default, icon(row(activity, "README")));
        click(activity, "Docs");
        assertEquals(R.drawable.ic_file_pdf, icon(row(activity, "report.pdf")));
    }

    private static int icon(View row) {
        // The type icon sits in the view with id check_box; the shadow reports the drawable
        // resource it was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.check_box)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void selectAllPicksTheFilesButNotTheFoldersAndThenClears() {
        MailFileBrowserActivity activity = start(false);
        Button attach = (Button) activity.findViewById(R.id.browser_done);
        View selectAll = activity.findViewById(R.id.browser_select_all);
        // Nothing is picked yet, so Attach is disabled.
        assertFalse(attach.isEnabled());

        // Select all toggles. The first tap picks README and notes.txt but not Docs, the second
        // clears the count to zero and disables Attach, and the third picks both files again.
        selectAll.performClick();
        assertEquals("Attach (2)", attach.getText().toString());
        selectAll.performClick();
        assertEquals("Attach (0)", attach.getText().toString());
        assertFalse(attach.isEnabled());
        selectAll.performClick();
        attach.performClick();

        // The paths come back in list order.
        assertEquals(Arrays.asList(new File(root, "README").getAbsolutePath(),
                new File(root, "notes.txt").getAbsolutePath()), result(activity));
    }

    @Test
    public void pathInTheToolbarOpensAFolderAbove() {
        MailFileBrowserActivity activity = start(false);
        click(activity, "Docs");
        // Inside Docs the spinner holds two entries, the root and Docs, with Docs at position 1;
        // choosing position 0 lists the root again.
        Spinner path = pathSpinner((ViewGroup) activity.findViewById(R.id.browser_toolbar));
        assertEquals(2, path.getCount());
        assertEquals(1, path.getSelectedItemPosition());

        path.setSelection(0);
        idle();

        assertEquals(Arrays.asList("Docs", "README", "notes.txt"), names(activity));
    }

    private static Spinner pathSpinner(ViewGroup toolbar) {
        // Takes the first Spinner among the toolbar's direct children.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof Spinner) {
                return (Spinner) toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no folder list in the toolbar");
    }

    @Test
    public void foldersOnlyModeListsFoldersAndHandsBackTheFolderShown() {
        MailFileBrowserActivity activity = start(true);
        // Files are hidden, leaving only Docs.
        assertEquals(Arrays.asList("Docs"), names(activity));
        click(activity, "Docs");

        // Done hands back the folder being shown, Docs, even though nothing was picked.
        activity.findViewById(R.id.browser_done).performClick();

        assertEquals(Arrays.asList(new File(root, "Docs").getAbsolutePath()), result(activity));
    }
}
