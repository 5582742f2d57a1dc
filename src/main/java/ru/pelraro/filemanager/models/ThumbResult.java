/*
 * Wraps ThumbData with a media id so a result can be matched to its item, and delegates the bitmap
 * and rotation to it.
 */
package ru.pelraro.filemanager.models;

import android.graphics.Bitmap;

import ru.pelraro.filemanager.media.ThumbData;

/**
 * A loaded thumbnail together with the id of the media item it belongs to.
 */
public class ThumbResult {

    private final long id;
    private final ThumbData data;

    /**
     * data must not be null, because both getters read through it.
     */
    public ThumbResult(long id, ThumbData data) {
        this.id = id;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public Bitmap getBitmap() {
        return data.getBitmap();
    }

    public int getRotation() {
        return data.getRotation();
    }
}
