/*
 * A FrameLayout row that passes every touch through a GestureDetector. bind gives it its adapter
 * and position, and a horizontal fling asks the adapter to open or close the actions. showActions
 * and hideActions add and remove the single actions view.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A list row: the row's own view as first child and, while the row is open, its quick actions
 * over the end of it. A fling to the start opens the actions, a fling to the end closes them.
 */
public class QuickActionView extends FrameLayout {

    private QuickActionAdapter adapter;
    private int position;
    private View actionsView;
    private final GestureDetector gestureDetector;

    public QuickActionView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Before bind there is no adapter; a mostly vertical fling returns false so the
                // list can scroll.
                if (adapter == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A negative x velocity is a leftward fling.
                if (velocityX < 0) {
                    adapter.openQuickActions(QuickActionView.this, position);
                } else {
                    adapter.resetQuickActions();
                }
                return true;
            }
        });
    }

    void bind(QuickActionAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    void showActions(QuickAction action) {
        hideActions();
        actionsView = action.createView(getContext());
        // Added last with gravity END, the actions view is drawn over the end of the item view and
        // is as tall as the row.
        addView(actionsView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
    }

    void hideActions() {
        if (actionsView != null) {
            removeView(actionsView);
            actionsView = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Seeing events before the children lets a fling over a child take the gesture from that
        // child once onFling returns true.
        return gestureDetector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
