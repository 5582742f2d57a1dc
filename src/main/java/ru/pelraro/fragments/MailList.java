/*
 * A RecyclerView that draws shadows around selected QuickActionView rows. When a ScrollGuard
 * forbids scrolling, it intercepts scroll gestures before its children get them. It also shows or
 * hides an optional empty view as the adapter's item count changes. When the adapter is a
 * WrappingAdapter, layout and scrolling are bracketed by beginLayout and endLayout. A
 * LayoutListener is told when each layout pass ends.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.WrappingAdapter;
import ru.pelraro.fragments.view.quickactions.QuickActionView;

public class MailList extends RecyclerView {

    private final RecyclerView.AdapterDataObserver adapterObserver = new AdapterObserver();

    private Drawable shadowTop;
    private Drawable shadowBottom;
    private int shadowHeight;
    private ScrollGuard scrollGuard;
    private LayoutListener layoutListener;

    private final GestureDetector gestureDetector;

    private View emptyView;

    public MailList(Context context) {
        this(context, null);
    }

    public MailList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        shadowHeight = getResources().getDimensionPixelSize(R.dimen.shadow_height);
        shadowTop = getResources().getDrawable(R.drawable.shadow_list_top);
        shadowBottom = getResources().getDrawable(R.drawable.shadow_list_bottom);
        // onScroll returns true only while a guard is set and says scrolling is not allowed. That
        // makes onInterceptTouchEvent take the gesture from the child views.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return scrollGuard != null && !scrollGuard.canScroll();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean handled = super.onInterceptTouchEvent(ev);

        // The detector is called first on every event, so it can follow a gesture from its down
        // event. The expression reduces to detector-or-super: the list intercepts when either one
        // wants the event.
        return gestureDetector.onTouchEvent(ev) && !handled || handled;
    }

    /**
     * Shadows are drawn after the child, on top of it. A selected row gets a top shadow only when
     * the view above it is not selected, and a bottom shadow only when the view below is not. For
     * selected children at indexes 2, 3 and 4, shadows appear above 2 and below 4 only, outlining
     * the whole run.
     */
    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child instanceof QuickActionView) {
            if (((ViewGroup) child).getChildAt(0).isSelected()) {
                int index = indexOfChild(child);
                if (!isItemSelected(index - 1)) {
                    shadowTop.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getTop() + shadowHeight);
                    shadowTop.draw(canvas);
                }

                if (!isItemSelected(index + 1)) {
                    shadowBottom.setBounds(child.getLeft(), child.getBottom() - shadowHeight, child.getRight(), child.getBottom());
                    shadowBottom.draw(canvas);
                }
            }
        }
        return result;
    }

    /**
     * Positions are indexes among the attached child views, not adapter positions. An index
     * outside 0 to getChildCount()-1 counts as unselected, so the first and last visible rows
     * still get their outer shadow.
     */
    private boolean isItemSelected(int position) {
        boolean result = false;
        if (position >= 0 && position < getChildCount()) {
            View child = getChildAt(position);
            if (child instanceof QuickActionView) {
                result = ((ViewGroup) child).getChildAt(0).isSelected();
            }
        }

        return result;
    }

    /**
     * Moves the observer from the old adapter to the new one so only the current adapter drives
     * the empty view, then refreshes it immediately. With a null adapter, a set empty view is
     * shown.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);
        final Adapter newAdapter = getAdapter();
        if (newAdapter != null) {
            newAdapter.registerAdapterDataObserver(adapterObserver);
        }

        updateEmptyViewVisibility();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final Adapter adapter = getAdapter();
        // The try/finally keeps beginLayout and endLayout paired even if layout throws. The
        // listener runs inside the bracket, before endLayout.
        try {
            if (adapter != null && adapter instanceof WrappingAdapter) {
                ((WrappingAdapter) adapter).beginLayout();
            }
            super.onLayout(changed, l, t, r, b);
            if (layoutListener != null) {
                layoutListener.onLayoutFinished();
            }
        } finally {
            if (adapter != null && adapter instanceof WrappingAdapter) {
                ((WrappingAdapter) adapter).endLayout();
            }
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        final Adapter adapter = getAdapter();
        try {
            if (adapter != null && adapter instanceof WrappingAdapter) {
                ((WrappingAdapter) adapter).beginLayout();
            }
            super.scrollBy(x, y);
        } finally {
            if (adapter != null && adapter instanceof WrappingAdapter) {
                ((WrappingAdapter) adapter).endLayout();
            }
        }
    }

    /**
     * Only stores the view. Its visibility is first set on the next setAdapter call or adapter
     * change notification.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    private void updateEmptyViewVisibility() {
        if (emptyView != null) {
            emptyView.setVisibility(hasItems() ? View.GONE : View.VISIBLE);
        }
    }

    private boolean hasItems() {
        return getAdapter() != null && getAdapter().getItemCount() > 0;
    }

    public void setScrollGuard(ScrollGuard scrollGuard) {
        this.scrollGuard = scrollGuard;
    }

    public void setLayoutListener(LayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    /**
     * Rechecks the empty view after full changes, inserts and removes, the notifications that
     * alter the item count.
     */
    private class AdapterObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyViewVisibility();
        }
    }

    public static interface ScrollGuard {
        boolean canScroll();
    }

    public interface LayoutListener {
        void onLayoutFinished();
    }
}
