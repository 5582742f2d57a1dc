/*
 * Reads MediaStore rows from a cursor the caller supplies. It turns the current row into bucket
 * name, id, path and date values, or into a MediaObjectInfo. Each getter looks up its column by
 * name on every call. The caller positions the row with rewind and advance and must call close,
 * which closes the wrapped cursor.
 */
package ru.pelraro.filemanager.models;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import ru.filemanager.res.StringIds;
import ru.pelraro.filemanager.media.ExcludedPaths;

public class MediaCursor {

    private final Cursor cursor;

    /**
     * Localised name used when a row's bucket display name is null or empty. It is loaded once, at
     * construction.
     */
    private final String defaultBucketName;

    public MediaCursor(Context context, Cursor cursor) {
        defaultBucketName = context.getString(StringIds.defaultBucketName);
        this.cursor = cursor;
    }

    public String getBucketName() {
        final int nameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        final String bucketName = cursor.getString(nameColumnIndex);

        return TextUtils.isEmpty(bucketName) ? defaultBucketName : bucketName;
    }

    public long getDateModified() {
        return cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
    }

    public String getDataPath() {
        return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
    }

    public long getId() {
        return cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
    }

    public long getBucketId() {
        return cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
    }

    /**
     * A row is usable only if it has a non-null path and a date not below zero. toMediaObjectInfo
     * returns null for any other row, so callers must skip nulls.
     */
    public boolean hasData(){
        return getDataPath() != null && getDateModified() >= 0;
    }

    public boolean advance() {
        return cursor.moveToNext();
    }

    public boolean rewind() {
        return cursor.moveToFirst();
    }

    public void close() {
        cursor.close();
    }

    /**
     * Expects a row with a non-null path, which hasData checks. The path is prefix-tested against
     * each excluded path, and the loop stops at the first hit.
     */
    public boolean isInExcludedPath() {
        boolean result = false;
        for(String path : ExcludedPaths.getPaths()) {
            if(getDataPath().startsWith(path)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public MediaObjectInfo toMediaObjectInfo(boolean isVideo) {
        return hasData() ? new MediaObjectInfo(getId(), getDataPath(), getDateModified(), isVideo) : null;
    }
}
