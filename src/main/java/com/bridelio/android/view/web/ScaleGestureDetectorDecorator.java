/*
 * Wraps another detector: the focus point is read live from it, while the scale factor is fixed
 * when the decorator is made. The base detector gets a do-nothing listener, so any events it might
 * receive reach no one. Only the overridden getters carry meaning.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * A scale gesture as another detector sees it, but with a scale factor of its own: used to hand
 * a pinch, or a part of one, on to another scale listener.
 */
public class ScaleGestureDetectorDecorator extends ScaleGestureDetector {

    private final float mScaleFactor;
    private final ScaleGestureDetector mDetector;

    public ScaleGestureDetectorDecorator(Context context, float scaleFactor, ScaleGestureDetector detector) {
        super(context, new SimpleOnScaleGestureListener());
        mScaleFactor = scaleFactor;
        mDetector = detector;
    }

    @Override
    public float getScaleFactor() {
        // Returns the same value on every call, unlike a live detector, whose factor changes with
        // each event.
        return mScaleFactor;
    }

    @Override
    public float getFocusX() {
        return mDetector.getFocusX();
    }

    @Override
    public float getFocusY() {
        return mDetector.getFocusY();
    }
}
