package ru.pelraro.mediabrowser;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.models.MediaObjectInfo;

/**
 * The gallery the compose screen attaches images and videos from: the paths of those picked go
 * back as a HashSet in "EXT_FILE_SET".
 */
public class MediaBrowserActivity extends GalleryActivity {

    @Override
    protected void onSelectionDone(Set<MediaObjectInfo> selection) {
        HashSet<String> paths = new HashSet<>();
        for (MediaObjectInfo info : selection) {
            paths.add(info.path);
        }
        setResult(RESULT_OK, new Intent().putExtra("EXT_FILE_SET", paths));
        finish();
    }
}
