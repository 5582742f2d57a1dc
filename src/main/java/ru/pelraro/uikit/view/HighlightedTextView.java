/*
 * Turns bold on or off for highlighting while keeping the view's current font family.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that can be highlighted, e.g. the current folder in a list; a highlighted text is
 * bold.
 */
public class HighlightedTextView extends TextView {

    public HighlightedTextView(Context context) {
        super(context);
    }

    public HighlightedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighlightedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHighlighted(boolean highlighted) {
        // Builds a new style of the current typeface; unhighlighting asks for NORMAL, so it also
        // clears any bold the layout had set.
        setTypeface(Typeface.create(getTypeface(), highlighted ? Typeface.BOLD : Typeface.NORMAL));
    }
}
