/*
 * Draws the image clipped to the largest centred circle. When checked, it covers that circle with
 * a filled disc and a two-stroke tick. Every change of state invalidates, so onDraw repaints.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import com.my.mail.R;

import ru.pelraro.uikit.view.CheckableImageView;

/**
 * A round avatar that can be checked: while checked a disc with a tick covers it.
 */
public class CheckedRoundedImageView extends CheckableImageView {

    private final Path clip = new Path();
    private final Paint checkedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CheckedRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkedPaint.setColor(getResources().getColor(R.color.avatar_checked));
        tickPaint.setColor(getResources().getColor(R.color.avatar_tick));
        tickPaint.setStyle(Paint.Style.STROKE);
        // The tick stroke is 2 dp wide: at density 3 it is 6 px.
        tickPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    /**
     * With animate false the check shows at once; otherwise it fades in or out.
     */
    public void setChecked(boolean checked, boolean animate) {
        // The state is compared before it is set, so setting the same state again does not
        // animate. Checking and unchecking both run the same alpha fade from 0.5 to 1 over 150 ms.
        boolean changed = checked != isChecked();
        setChecked(checked);
        if (changed && animate) {
            AlphaAnimation fade = new AlphaAnimation(0.5f, 1f);
            fade.setDuration(150);
            startAnimation(fade);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The overlay depends on isChecked, so each change needs a redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // A 48x40 view gets radius 20, centred at (24, 20).
        float radius = Math.min(w, h) / 2;
        clip.reset();
        clip.addCircle(w / 2, h / 2, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        // Restoring drops the clip, so later drawing on this canvas is not clipped.
        canvas.restore();
        if (isChecked()) {
            canvas.drawCircle(w / 2, h / 2, radius, checkedPaint);
            // On a 48x48 view the tick runs from (14.4, 24) to (21.6, 31.2) to (34.56, 16.8).
            canvas.drawLine(w * 0.3f, h * 0.5f, w * 0.45f, h * 0.65f, tickPaint);
            canvas.drawLine(w * 0.45f, h * 0.65f, w * 0.72f, h * 0.35f, tickPaint);
        }
    }
}
