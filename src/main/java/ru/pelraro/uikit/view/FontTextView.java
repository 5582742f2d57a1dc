/*
 * A plain TextView plus getFontName, which maps a Fonts constant to its file name.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.widget.TextView;

/**
 * TextView in one of the app's own fonts.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
    }

    /**
     * The font's file name in assets/fonts.
     */
    public static String getFontName(Fonts font) {
        // Any constant without its own case also falls to Roboto Medium.
        switch (font) {
            case FONT_ROBOTO_MEDIUM:
            default:
                return "Roboto-Medium.ttf";
        }
    }
}
