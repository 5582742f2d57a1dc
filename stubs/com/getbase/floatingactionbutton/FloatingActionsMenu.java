package com.getbase.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the floating action menu library's menu, in the modified form the code calls: a
 * plain vertical stack of action buttons above one main button, aligned to the end. Collapsed,
 * the action buttons are transparent, and expanded they are opaque; their visibility stays the
 * caller's. It switches at once, without animation.
 */
public class FloatingActionsMenu extends LinearLayout {

    private final View.OnClickListener mToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setExpanded(!mExpanded);
        }
    };

    private FloatingActionButton mMainButton;
    private b mListener;
    private boolean mExpanded;
    private boolean mChanging;

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
    }

    public void a(b listener) {
        mListener = listener;
    }

    /** Sets the main button, which stays shown at the bottom. */
    public void a(FloatingActionButton button) {
        mMainButton = button;
        addView(button);
    }

    /** Adds an action button just above the main button, shown while the menu is expanded. */
    public void b(FloatingActionButton button) {
        button.setAlpha(mExpanded ? 1f : 0f);
        addView(button, mMainButton == null ? getChildCount() : indexOfChild(mMainButton));
    }

    /** Collapses the menu. */
    public void b() {
        setExpanded(false);
    }

    /** Whether the menu is expanded. */
    public boolean e() {
        return mExpanded;
    }

    /** Whether the menu is switching between collapsed and expanded. */
    public boolean f() {
        return mChanging;
    }

    /** The listener that expands the menu when collapsed and collapses it when expanded. */
    public View.OnClickListener a() {
        return mToggleListener;
    }

    private void setExpanded(boolean expanded) {
        if (mExpanded == expanded) {
            return;
        }
        mExpanded = expanded;
        // With no animation, the menu reads as switching only during the first callback (a or c),
        // and f() is false again before b or d runs.
        mChanging = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mMainButton) {
                child.setAlpha(expanded ? 1f : 0f);
            }
        }
        if (mListener != null) {
            if (expanded) {
                mListener.a();
            } else {
                mListener.c();
            }
        }
        mChanging = false;
        if (mListener != null) {
            if (expanded) {
                mListener.b();
            } else {
                mListener.d();
            }
        }
    }

    /** Hears the menu expand and collapse. */
    public interface b {
        /** The menu is expanding. */
        void a();

        /** The menu has expanded. */
        void b();

        /** The menu is collapsing. */
        void c();

        /** The menu has collapsed. */
        void d();
    }
}
