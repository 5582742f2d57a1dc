/*
 * Checks that DefaultFileTypeResolver maps file extensions to categories and their icons. Office
 * and archive types come from resource extension lists, media types from MIME types, and anything
 * unmatched falls back to the default category.
 */
package ru.pelraro.filemanager.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.filemanager.res.FileTypeIds;

@RunWith(RobolectricTestRunner.class)
public class DefaultFileTypeResolverTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final DefaultFileTypeResolver mResolver = new DefaultFileTypeResolver();

    private int icon(String extension) {
        // The cast holds because every resolved type here is a FileCategory; its icon id
        // identifies the category.
        return ((FileCategory) mResolver.getFileType(extension, mContext)).getIconResId();
    }

    @Test
    public void extensionListsFromResourcesDecideTheCategory() {
        assertEquals(FileTypeIds.doc, icon(".docx"));
        // Upper-case .XLS still matches, so matching ignores case.
        assertEquals(FileTypeIds.excel, icon(".XLS"));
        assertEquals(FileTypeIds.pdf, icon(".pdf"));
        assertEquals(FileTypeIds.zip, icon(".zip"));
        assertEquals(FileTypeIds.ppt, icon(".ppt"));
        // .ppt and .pptx resolve to different categories.
        assertEquals(FileTypeIds.powerPoint, icon(".pptx"));
    }

    @Test
    public void mimeTypesDecideMediaAndHtmlGoesBeforeText() {
        assertEquals(FileTypeIds.video, icon(".mp4"));
        assertEquals(FileTypeIds.audio, icon(".mp3"));
        assertEquals(FileTypeIds.image, icon(".jpg"));
        // The MIME type text/html also begins with text/, so the html check has to come before the
        // text one for .html to get the html icon.
        assertEquals(FileTypeIds.html, icon(".html"));
        assertEquals(FileTypeIds.text, icon(".txt"));
    }

    @Test
    public void unknownExtensionIsTheDefaultCategory() {
        // An unmatched extension gets the default icon, and isDefault reports the same decision.
        assertEquals(FileTypeIds.defaultType, icon(".xyz"));
        assertTrue(FileTypeResolver.isDefault(".xyz", mContext));
        assertFalse(FileTypeResolver.isDefault(".pdf", mContext));
    }
}
