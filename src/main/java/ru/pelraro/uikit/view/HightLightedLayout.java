/*
 * Highlights a row by painting its background with the highlighted_row colour, and transparent
 * otherwise.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.my.mail.R;

/**
 * Row layout that can be highlighted, e.g. the current folder in a list, by its background.
 */
public class HightLightedLayout extends LinearLayout {

    public HightLightedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHighlighted(boolean highlighted) {
        // Clearing sets a transparent colour, which replaces any background drawable the row had.
        setBackgroundColor(highlighted ? getResources().getColor(R.color.highlighted_row) : Color.TRANSPARENT);
    }
}
