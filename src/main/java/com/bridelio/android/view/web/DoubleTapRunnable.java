/*
 * Animates a double-tap zoom by replaying it to a scale listener as a synthetic pinch. The first
 * run calls onScaleBegin and then one onScale with the per-step factor; each later run reposts
 * itself on the handler until STEPS onScale calls have been made, then calls onScaleEnd. Every
 * call gets a decorator detector that reports the chosen factor, with the tap point as its focus.
 * The step count lives in the instance, so each double tap needs a new one.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Zooms by a double tap: plays a pinch by the given factor around the tapped point to a scale
 * listener, in equal steps, one step a frame.
 */
public class DoubleTapRunnable implements Runnable {

    /**
     * The product of the STEPS per-step factors is the full zoom factor.
     */
    private static final int STEPS = 10;
    private static final long FRAME_DELAY_MS = 16;

    private final Context mContext;
    private final Handler mHandler;
    private final ScaleGestureDetector.OnScaleGestureListener mListener;
    private final ScaleGestureDetector mDetector;
    private final float mStepFactor;
    private final float mFocusX;
    private final float mFocusY;
    private int mStep = 0;

    public DoubleTapRunnable(Context context, Handler handler, MotionEvent event, ScaleGestureDetector.OnScaleGestureListener listener, float scaleFactor, ScaleGestureDetector detector) {
        mContext = context;
        mHandler = handler;
        mListener = listener;
        mDetector = detector;
        // Takes the STEPS-th root, so STEPS multiplications give the whole factor. For example,
        // 2.0 becomes about 1.0718 per step, and 1.0718 raised to the 10th power is about 2.0.
        mStepFactor = (float) Math.pow(scaleFactor, 1.0 / STEPS);
        // The event is recycled after the tap, so the point is kept now.
        mFocusX = event.getX();
        mFocusY = event.getY();
    }

    @Override
    public void run() {
        // onScaleBegin is asked only on the first run, with factor 1, so it never zooms by itself.
        // If it returns false, the whole zoom is cancelled before any onScale.
        if (mStep == 0 && !mListener.onScaleBegin(at(1f))) {
            return;
        }
        // The step is counted before the scale call, so the tenth onScale sees mStep equal to
        // STEPS and ends the gesture instead of reposting.
        mStep++;
        mListener.onScale(at(mStepFactor));
        if (mStep < STEPS) {
            mHandler.postDelayed(this, FRAME_DELAY_MS);
        } else {
            mListener.onScaleEnd(at(1f));
        }
    }

    /**
     * Makes a new decorator on each call. Its focus getters are overridden to return the saved tap
     * point, so the listener zooms around the point the user tapped.
     */
    private ScaleGestureDetector at(float factor) {
        return new ScaleGestureDetectorDecorator(mContext, factor, mDetector) {
            @Override
            public float getFocusX() {
                return mFocusX;
            }

            @Override
            public float getFocusY() {
                return mFocusY;
            }
        };
    }
}
