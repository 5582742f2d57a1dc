/*
 * Wraps every action-mode callback the web view is given in a TrackingCallback, so the view
 * records the mode in progress and tells each added ActionModeListener when that mode is created
 * or destroyed. finishActionMode ends the recorded mode, if there is one. Pinch zoom is exposed as
 * a scale listener that another view can feed from its own detector, and each scale factor it
 * receives becomes a zoomBy call on this view.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The web view of a mail body. It tells its listeners when a text selection (action mode) starts
 * and ends, can end that selection, and hands its own zoom to the container as a scale listener.
 */
public class BaseWebView extends WebView {

    /**
     * Listeners are called in the order they were added, and a listener added twice is called
     * twice. Nothing in this class removes them again.
     */
    private final List<ActionModeListener> mActionModeListeners = new ArrayList<ActionModeListener>();
    /**
     * Holds the mode whose creation the wrapped callback accepted. It is null before any mode
     * starts and again once that mode is destroyed.
     */
    private ActionMode mActionMode;

    /**
     * onScale returns true so the detector treats each event as consumed and measures the next
     * factor from this one, not from the start of the pinch. A per-event zoomBy needs factors in
     * that form.
     */
    private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // zoomBy exists from Lollipop on; older systems keep the zoom as it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                zoomBy(detector.getScaleFactor());
            }
            return true;
        }
    };

    /**
     * This is the only constructor, the two-argument one used when the view is inflated from a
     * layout.
     */
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addActionModeListener(ActionModeListener listener) {
        mActionModeListeners.add(listener);
    }

    /**
     * Does nothing when no mode is recorded. Finishing makes the framework call the tracked
     * callback's onDestroyActionMode, which clears mActionMode and notifies the listeners.
     */
    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Returns the same listener object on every call.
     */
    public ScaleGestureDetector.OnScaleGestureListener getScaleGestureListener() {
        return mScaleGestureListener;
    }

    /**
     * Both overloads route through track, so the callback the framework keeps is always the
     * tracking wrapper, whichever overload the system calls.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return super.startActionMode(track(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return super.startActionMode(track(callback), type);
    }

    // On newer systems the one-argument call comes through the two-argument one: wrap once.
    private ActionMode.Callback track(ActionMode.Callback callback) {
        // A callback that is already a TrackingCallback passes through unchanged; wrapping it
        // twice would make every listener hear each start and end twice.
        return callback instanceof TrackingCallback ? callback : new TrackingCallback(callback);
    }

    // Overridden so that the container, in this package, may read the ranges.
    @Override
    protected int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    /**
     * onActionModeStarted fires only when the wrapped callback accepted the mode.
     * onActionModeFinished fires on every destroy of a tracked mode.
     */
    public interface ActionModeListener {
        void onActionModeStarted();

        void onActionModeFinished();
    }

    /**
     * Forwards every call to the wrapped callback and adds bookkeeping around create and destroy.
     * As an inner class it writes the enclosing view's mActionMode directly.
     */
    private class TrackingCallback implements ActionMode.Callback {
        private final ActionMode.Callback mCallback;

        TrackingCallback(ActionMode.Callback callback) {
            mCallback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The wrapped callback decides. If it refuses, no mode is recorded and no listener
            // hears of it.
            final boolean created = mCallback.onCreateActionMode(mode, menu);
            if (created) {
                mActionMode = mode;
                // Iterates over a copy, so a listener that adds another listener during the call
                // does not break the loop with a ConcurrentModificationException.
                for (ActionModeListener listener : new ArrayList<ActionModeListener>(mActionModeListeners)) {
                    listener.onActionModeStarted();
                }
            }
            return created;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mCallback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mCallback.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The wrapped callback runs before mActionMode is cleared, so during that call the
            // mode still counts as live.
            mCallback.onDestroyActionMode(mode);
            mActionMode = null;
            // Iterates over a copy for the same reason as on start.
            for (ActionModeListener listener : new ArrayList<ActionModeListener>(mActionModeListeners)) {
                listener.onActionModeFinished();
            }
        }
    }
}
