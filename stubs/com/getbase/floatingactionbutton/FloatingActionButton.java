package com.getbase.floatingactionbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

/**
 * Stand-in for the floating action menu library's button, in the modified form the code calls: a
 * plain round ImageButton with an icon, a label (its content description), a size and colours for
 * rest, pressed and disabled, with a ripple on top.
 */
public class FloatingActionButton extends ImageButton {

    private static final int SIZE_MINI = 1;

    private int mColorNormal;
    private int mColorPressed;
    private int mColorDisabled;
    private int mColorRipple;
    private int mSize;

    public FloatingActionButton(Context context) {
        super(context);
    }

    /** Sets the colour at rest from a colour resource. */
    public void c(int colorResId) {
        mColorNormal = getColor(colorResId);
        updateBackground();
    }

    /** Sets the colour while disabled from a colour resource. */
    public void h(int colorResId) {
        mColorDisabled = getColor(colorResId);
        updateBackground();
    }

    /** Sets the colour while pressed from a colour resource. */
    public void e(int colorResId) {
        mColorPressed = getColor(colorResId);
        updateBackground();
    }

    /** Sets the ripple colour. */
    public void g(int color) {
        mColorRipple = color;
        updateBackground();
    }

    /** Sets the label. */
    public void a(String title) {
        setContentDescription(title);
    }

    /** Sets the icon from a drawable resource. */
    public void a(int iconResId) {
        setImageResource(iconResId);
    }

    /** Sets the size: 0 normal, 1 mini. */
    public void b(int size) {
        mSize = size;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures only the circle, 56dp or 40dp (112 or 80 px at density 2), and ignores the
        // specs; the library's button also leaves room for its shadow.
        int side = Math.round(getResources().getDisplayMetrics().density * (mSize == SIZE_MINI ? 40 : 56));
        setMeasuredDimension(side, side);
    }

    @SuppressWarnings("deprecation")
    private int getColor(int colorResId) {
        return getResources().getColor(colorResId);
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, createCircle(mColorDisabled));
        states.addState(new int[]{android.R.attr.state_pressed}, createCircle(mColorPressed));
        states.addState(new int[0], createCircle(mColorNormal));
        setBackground(new RippleDrawable(ColorStateList.valueOf(mColorRipple), states, null));
    }

    private static Drawable createCircle(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }
}
