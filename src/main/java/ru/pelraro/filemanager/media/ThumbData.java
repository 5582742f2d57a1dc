/*
 * An immutable pair; ThumbResult reads both values through it and adds the media id.
 */
package ru.pelraro.filemanager.media;

import android.graphics.Bitmap;

/**
 * A thumbnail bitmap and the rotation, in degrees, it needs to be shown upright.
 */
public class ThumbData {

    private final Bitmap bitmap;
    private final int rotation;

    /**
     * The bitmap is stored as given, null included.
     */
    public ThumbData(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getRotation() {
        return rotation;
    }
}
