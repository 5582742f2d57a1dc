/*
 * Caches typefaces by asset path in a static map, so each font file is read from assets once per
 * process and every later call returns the same Typeface.
 */
package ru.pelraro.uikit.font;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets, each once.
 */
public final class FontLoader {

    private static final Map<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

    private FontLoader() {
    }

    /**
     * Synchronized since the static HashMap is shared between callers.
     */
    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = TYPEFACES.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            TYPEFACES.put(assetPath, typeface);
        }
        return typeface;
    }
}
