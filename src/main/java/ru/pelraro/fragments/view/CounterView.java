/*
 * A Drawable whose intrinsic size is counter_view_size. setCount stores the number and asks for a
 * redraw, and draw lays out the bars and the badge as fractions of the bounds.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.my.mail.R;

/**
 * Navigation icon of the mails list: three bars, and while there are unread mails a badge with
 * their count (above 99 shown as 99+).
 */
public class CounterView extends Drawable {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    /**
     * Zero or below hides the badge.
     */
    private long count;

    public CounterView(Context context) {
        size = context.getResources().getDimensionPixelSize(R.dimen.counter_view_size);
        barPaint.setColor(context.getResources().getColor(R.color.counter_bars));
        badgePaint.setColor(context.getResources().getColor(R.color.counter_badge));
        textPaint.setColor(context.getResources().getColor(R.color.counter_text));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text size comes from size, not from the bounds, so it does not follow bounds larger
        // or smaller than the intrinsic size.
        textPaint.setTextSize(size * 0.4f);
        textPaint.setFakeBoldText(true);
    }

    public void setCount(long count) {
        this.count = count;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float bar = b.height() / 10f;
        for (int i = 0; i < 3; i++) {
            // With 48 px bounds the bars start at 14.4, 24 and 33.6, are 4.8 tall, and span 15% to
            // 85% of the width.
            float top = b.top + b.height() * (0.3f + 0.2f * i);
            canvas.drawRect(b.left + b.width() * 0.15f, top, b.left + b.width() * 0.85f, top + bar, barPaint);
        }
        if (count > 0) {
            String text = count > 99 ? "99+" : String.valueOf(count);
            float radius = b.height() * 0.3f;
            float cx = b.right - radius;
            // The badge touches the top right corner: on 48 px bounds its radius is 14.4 and its
            // centre sits 14.4 in from the right and the top.
            float cy = b.top + radius;
            canvas.drawCircle(cx, cy, radius, badgePaint);
            // ascent is negative, so subtracting half of descent plus ascent centres the text
            // vertically on cy.
            canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        barPaint.setAlpha(alpha);
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter reaches only the bars; the badge and the text keep their colours.
        barPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
