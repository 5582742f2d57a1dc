/*
 * Pairs a BitmapDrawable with a rotation fixed at construction; getRotation and getRotationDegrees
 * return the same value.
 */
package ru.pelraro.filemanager.media;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A thumbnail drawable that also carries the rotation, in degrees, its bitmap needs. The bitmap
 * may be null, which marks a thumbnail that could not be made.
 */
public class BitmapThumbDrawable extends BitmapDrawable {

    private final int rotation;

    /**
     * A null bitmap is passed through unchanged, and ThumbCache counts such an entry as 1 KB.
     */
    public BitmapThumbDrawable(Resources res, Bitmap bitmap, int rotation) {
        super(res, bitmap);
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public int getRotationDegrees() {
        return rotation;
    }
}
