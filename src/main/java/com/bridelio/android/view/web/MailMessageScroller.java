/*
 * Drives an OverScroller fling itself. After each fling starts, a frame runnable on the
 * main-thread handler advances the scroller with computeScrollOffset and hands the new position to
 * the listener, reposting itself until the fling is done. Only fling starts this loop; the other
 * scroll methods inherited from OverScroller do not.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.OverScroller;

/**
 * Runs a fling of the mail container: each frame it moves the listener to the fling's current
 * position, until the fling ends or is aborted.
 */
public class MailMessageScroller extends OverScroller {

    private static final long FRAME_DELAY_MS = 16;

    private final ScrollingListener mListener;
    /**
     * The handler is bound to the main looper, so onScrollTo always runs on the main thread,
     * whichever thread called fling.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset returns false once the fling is finished or forced to finish.
            // That stops the reposting, and no final position is sent.
            if (computeScrollOffset()) {
                mListener.onScrollTo(getCurrX(), getCurrY());
                mHandler.postDelayed(this, FRAME_DELAY_MS);
            }
        }
    };

    public MailMessageScroller(Context context, ScrollingListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        // The pending frame is removed first, so a second fling does not run two frame loops at
        // once.
        mHandler.removeCallbacks(mFrame);
        mHandler.post(mFrame);
    }

    public interface ScrollingListener {
        void onScrollTo(int x, int y);
    }
}
