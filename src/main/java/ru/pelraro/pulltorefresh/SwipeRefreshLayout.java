/*
 * Ties the indicator's resting and pulled positions to a top offset that can change at run time.
 * TOP_OFFSET lets a property animator drive setTopOffset, so the indicator follows the header
 * frame by frame.
 */
package ru.pelraro.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Property;

/**
 * Pull-to-refresh layout whose indicator starts below a header of changing height: the top offset
 * is where the indicator rests, just out of sight above it, before a pull.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    /**
     * The top offset, for animating it along with the header.
     */
    public static final Property<SwipeRefreshLayout, Integer> TOP_OFFSET =
            new Property<SwipeRefreshLayout, Integer>(Integer.class, "topOffset") {
                @Override
                public Integer get(SwipeRefreshLayout layout) {
                    return layout.getTopOffset();
                }

                @Override
                public void set(SwipeRefreshLayout layout, Integer value) {
                    layout.setTopOffset(value);
                }
            };

    private int topOffset;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getTopOffset() {
        return topOffset;
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        // The current distance from start to end is kept, so moving the offset shifts both ends
        // without changing how far the indicator travels on a pull.
        int pullDistance = getProgressViewEndOffset() - getProgressViewStartOffset();
        // The start is one diameter above the offset. For example, offset 200, diameter 40, old
        // start 0 and old end 64 give start 160 and end 224. The false argument turns off the
        // indicator's scaling.
        setProgressViewOffset(false, topOffset - getProgressCircleDiameter(),
                topOffset - getProgressCircleDiameter() + pullDistance);
    }

    /**
     * The diameter of the indicator.
     */
    public float getIndicatorSize() {
        return getProgressCircleDiameter();
    }
}
