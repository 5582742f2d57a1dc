/*
 * Custom ViewGroup that lays out an address line. onMeasure measures every child within the line
 * width, then calls place without layout to get the height; onLayout calls place again with
 * layout. setHeaderViews adds the label and action views as children 0 and 1. place puts the label
 * at the left and the action at the right of the first row, and wraps the other children starting
 * at the label's right edge. maxLineWidth is written by place and read by onMeasure when the width
 * is unbounded.
 */
package ru.pelraro.view.letterview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * An address line of a mail: a label, the address bubbles flowing after it over as many lines as
 * they need, indented past the label, and an action view at the end of the first line.
 */
public class LetterView extends ViewGroup {

    private View labelView;
    private View actionView;
    /**
     * The widest row found by the last place call, with the action view counted on the first row;
     * it is used as the measured width when the parent sets no width limit.
     */
    private int maxLineWidth;

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
        // Views are removed and the fields cleared together, so place never treats a detached
        // label or action as present.
        removeAllViews();
        labelView = null;
        actionView = null;
    }

    public void setHeaderViews(View labelView, View actionView) {
        this.labelView = labelView;
        this.actionView = actionView;
        // Indexes 0 and 1 put the header views ahead of any bubbles already added.
        addView(labelView, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(actionView, 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // An unspecified width is treated as unlimited, so no bubble ever wraps.
            width = Integer.MAX_VALUE;
        }
        // Children get AT_MOST the full width, so none measures wider than the line; with no limit
        // they are measured unspecified.
        int childSpec = MeasureSpec.makeMeasureSpec(width == Integer.MAX_VALUE ? 0 : width,
                width == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            // Heights are unbounded, so each child takes its natural height.
            getChildAt(i).measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        int height = place(width, false);
        // Example with unspecified width: label 40, action 30 and bubbles 100 and 80 make one row,
        // and the measured width is 40+100+80+30 = 250.
        setMeasuredDimension(width == Integer.MAX_VALUE ? maxLineWidth : width,
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout uses the width given now, reusing the child sizes measured in onMeasure.
        place(r - l, true);
    }

    /**
     * Lays the children out in a width, or only measures that when layout is false; returns the
     * height they take.
     */
    private int place(int width, boolean layout) {
        // Every row starts at indent, so the bubbles line up past the label.
        int indent = isShown(labelView) ? labelView.getMeasuredWidth() : 0;
        int actionWidth = isShown(actionView) ? actionView.getMeasuredWidth() : 0;
        // The first row stops before the action view; from the second row on, lineLimit becomes
        // the full width.
        int lineLimit = width - actionWidth;
        int x = indent;
        int y = 0;
        int lineHeight = isShown(labelView) ? labelView.getMeasuredHeight() : 0;
        lineHeight = Math.max(lineHeight, isShown(actionView) ? actionView.getMeasuredHeight() : 0);
        // The width starts at label plus action, so a line without bubbles still reports their
        // width.
        maxLineWidth = indent + actionWidth;
        if (layout) {
            layoutChild(labelView, 0, 0);
            // The action sits at the right edge of the given width, on row 0.
            layoutChild(actionView, width - actionWidth, 0);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == labelView || child == actionView || child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            // A row wraps only when something is already on it, so a bubble wider than the space
            // still goes alone on a fresh row. Example: width 300, action 50, indent 40 give a
            // first-row limit of 250. Bubbles 100 and 90 land at x 40 and 140. A third of 60 would
            // end at 290, past 250, so it moves to x 40 on the next row, where the limit is 300.
            if (x + w > lineLimit && x > indent) {
                x = indent;
                // A row's height is its tallest view; the first row's height starts from the label
                // and action heights.
                y += lineHeight;
                lineHeight = 0;
                lineLimit = width;
            }
            if (layout) {
                layoutChild(child, x, y);
            }
            x += w;
            // The action width counts only on the first row, where the action sits.
            maxLineWidth = Math.max(maxLineWidth, x + (y == 0 ? actionWidth : 0));
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The total height is the top of the last row plus that row's height; with no visible
        // children at all it is 0.
        return y + lineHeight;
    }

    private static boolean isShown(View view) {
        // GONE views are left out; INVISIBLE ones still take their space.
        return view != null && view.getVisibility() != GONE;
    }

    private static void layoutChild(View child, int x, int y) {
        if (isShown(child)) {
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
