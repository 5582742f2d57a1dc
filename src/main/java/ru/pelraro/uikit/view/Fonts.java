/*
 * One constant per font; FontTextView.getFontName maps each to its file.
 */
package ru.pelraro.uikit.view;

/**
 * The fonts the app ships in assets/fonts.
 */
public enum Fonts {
    FONT_ROBOTO_MEDIUM
}
