/*
 * Builds thumbnails for MediaStore items. getThumbnail chooses the video or image path by its
 * flag. The image path also reads the picture's stored orientation, so the caller gets both the
 * mini-size bitmap and the rotation in one ThumbData.
 */
package ru.pelraro.filemanager.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "BitmapUtils", logLevel = Log.Level.V)
public class BitmapUtils {

    private static final Log log = Log.getLog(BitmapUtils.class);

    /**
     * Looks up the ORIENTATION column for the row whose _ID equals imageId, then fetches the
     * MINI_KIND thumbnail with the given options. Orientation stays 0 when the query returns null
     * or finds no row.
     */
    public static ThumbData getImageThumbnail(ContentResolver cr, final long imageId,
                                              BitmapFactory.Options options) {
        ThumbData thumb = null;
        Cursor curOrient = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, MediaStore.Images.ImageColumns._ID
                        + "=" + imageId, null);
        int orientation = 0;
        if (curOrient != null && curOrient.moveToFirst()) {
            orientation = curOrient.getInt(curOrient.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
        }
        // The cursor is closed before the thumbnail fetch, whether or not a row was found.
        if (curOrient != null) {
            curOrient.close();
        }
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, MediaStore.Images.Thumbnails.MINI_KIND, options);
        thumb = new ThumbData(bitmap, orientation);
        return thumb;
    }

    public static ThumbData getThumbnail(ContentResolver cr,
                                     final long mediaId, final boolean isVideo) {

        ThumbData result = null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // No orientation column is read for videos, so their ThumbData always carries orientation
        // 0.
        if(isVideo) {
            final Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, mediaId, MediaStore.Video.Thumbnails.MINI_KIND, options);
            result = new ThumbData(bitmap, 0);
        } else {
            result = getImageThumbnail(cr, mediaId, options);
        }

        return result;
    }
}
