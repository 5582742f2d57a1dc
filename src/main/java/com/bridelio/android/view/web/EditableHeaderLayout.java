/*
 * Forwards every size change of this layout to at most one listener, after the layout's own
 * handling, passing the new and old width and height unchanged. Setting a listener replaces the
 * previous one, and setting null stops the calls.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The header above a mail body. It tells a listener when its size changes (the hidden addresses
 * are shown or hidden, the attachments arrive), so the container can keep it where it was
 * scrolled to.
 */
public class EditableHeaderLayout extends LinearLayout {

    private OnSizeChangedListener mOnSizeChangedListener;

    public EditableHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, the change goes only to the superclass.
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
