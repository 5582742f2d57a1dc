/*
 * A toolbar that can hand out the TextView child showing its title.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Toolbar that gives access to its title view.
 */
public class CustomToolbar extends Toolbar {

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view showing the title, or null while no title has been set.
     */
    public View getTitleView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The title view is found by matching text, so an earlier TextView child showing the
            // same text would be returned instead.
            if (child instanceof TextView && getTitle() != null && getTitle().equals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }
}
