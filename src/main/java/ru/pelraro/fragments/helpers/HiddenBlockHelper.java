/*
 * The animator field doubles as the busy flag: it is set when an animation starts and cleared in
 * its end listener, and both show and hide refuse to start while it is set. show first measures
 * the block's natural height. Both directions then drive the block's layout height frame by frame
 * and leave it at WRAP_CONTENT when done.
 */
package ru.pelraro.fragments.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unfolds and folds a block of the mail header (the addresses shown on demand). While one
 * animation runs, a new request is refused (false), so the caller can put its toggle back.
 */
public class HiddenBlockHelper {

    private static final int DURATION_MS = 200;

    private final View block;
    private ValueAnimator animator;

    public HiddenBlockHelper(View block) {
        this.block = block;
    }

    public boolean show() {
        if (animator != null) {
            return false;
        }
        final int width = ((View) block.getParent()).getWidth();
        // Width is the parent's exact width once the parent is laid out, and unconstrained before
        // that. Height is unconstrained, so the measured height is the full content: 120 px, for
        // example, animates from 0 to 120 over 200 ms.
        block.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Height goes to 0 before the block becomes visible, so it does not flash at full size for
        // a frame.
        block.getLayoutParams().height = 0;
        block.setVisibility(View.VISIBLE);
        animateHeight(0, block.getMeasuredHeight(), false);
        return true;
    }

    public boolean hide() {
        if (animator != null) {
            return false;
        }
        animateHeight(block.getHeight(), 0, true);
        return true;
    }

    private void animateHeight(int from, int to, final boolean goneAtEnd) {
        animator = ValueAnimator.ofInt(from, to).setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                block.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                block.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (goneAtEnd) {
                    block.setVisibility(View.GONE);
                }
                // Back to WRAP_CONTENT so a shown block follows later content changes. This end
                // listener also runs when the animation is cancelled, which frees the busy flag
                // either way.
                block.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                block.requestLayout();
                animator = null;
            }
        });
        animator.start();
    }
}
