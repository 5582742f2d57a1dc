/*
 * Removes diacritics by splitting characters into base letters and combining marks, then deleting
 * the marks.
 */
package ru.pelraro.util;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Strips accents and other combining marks, so "José" and "Ёлка" match "Jose" and "Елка".
 */
public class TextNormalizer {

    private static final TextNormalizer INSTANCE = new TextNormalizer();
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    public static TextNormalizer getInstance() {
        return INSTANCE;
    }

    /**
     * Null gives an empty string.
     */
    public String normalize(String text) {
        // NFD turns "é" into "e" followed by a combining acute accent, which \p{M}+ matches and
        // removes.
        return text == null ? "" : MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("");
    }
}
