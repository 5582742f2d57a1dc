/*
 * A layout whose horizontal offset is set from outside and ignored while locked, plus a Property
 * that animates a colour matrix on any view.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Container that follows the slide of the pages beside it by a horizontal offset. While locked it
 * stays where it is.
 */
public class RelativeLayoutPosition extends RelativeLayout {

    /**
     * While this is true, setOffset changes nothing, and clearing it does not reapply an offset
     * skipped in the meantime.
     */
    private boolean locked;

    public RelativeLayoutPosition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOffset(int offset) {
        if (!locked) {
            setTranslationX(offset);
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setVisibleState(boolean visible) {
        // GONE also frees the layout space, unlike INVISIBLE.
        setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Draws a view through the colour matrix that createColorMatrix makes of the animated value.
     */
    public abstract static class ColorMatrixProperty extends Property<View, Float> {

        /**
         * The keys are weak, so a view dropped elsewhere can be collected without being removed
         * here.
         */
        private final Map<View, Float> values = new WeakHashMap<View, Float>();

        public ColorMatrixProperty() {
            super(Float.class, "colorMatrix");
        }

        protected abstract ColorMatrix createColorMatrix(Float value);

        @Override
        public void set(View view, Float value) {
            values.put(view, value);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(createColorMatrix(value)));
            // Each frame gets a new Paint and colour filter. The hardware layer draws the view
            // through the filter and stays after the animation unless the caller sets the layer
            // type back.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }

        @Override
        public Float get(View view) {
            Float value = values.get(view);
            // A view that was never set reads as 1f.
            return value != null ? value : 1f;
        }
    }
}
