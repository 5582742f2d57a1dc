/*
 * Turns the gallery's finished selection into a result: each picked item's path becomes a File,
 * the set goes back with RESULT_OK, and the screen closes.
 */
package ru.pelraro.mediabrowser;

import android.content.Intent;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.models.MediaObjectInfo;

/**
 * The gallery the compose screen attaches images and videos from: the files picked go back as a
 * HashSet in "EXT_FILE_SET", which AttachEntriesFactory.fromFiles reads.
 */
public class MediaBrowserActivity extends GalleryActivity {

    @Override
    protected void onSelectionDone(Set<MediaObjectInfo> selection) {
        // A HashSet is Serializable, which this putExtra overload needs; two items with the same
        // path end up as one file.
        HashSet<File> files = new HashSet<>();
        for (MediaObjectInfo info : selection) {
            files.add(new File(info.path));
        }
        setResult(RESULT_OK, new Intent().putExtra("EXT_FILE_SET", files));
        finish();
    }
}
