/*
 * Returns the files picked in the browser to the compose screen as this activity's result, then
 * closes it.
 */
package ru.pelraro.ui;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Set;

import ru.pelraro.filemanager.FileBrowserActivity;

/**
 * The file browser the compose screen attaches files from: the paths of those picked go back as a
 * string list in "EXT_FILE_SET".
 */
public class MailFileBrowserActivity extends FileBrowserActivity {

    @Override
    protected void onSelectionDone(Set<String> selection) {
        // The set is copied into an ArrayList because the intent carries a string list, not a set;
        // the order is the set's iteration order.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("EXT_FILE_SET", new ArrayList<>(selection)));
        finish();
    }
}
