/*
 * Moves a toolbar by animating its translationY between 0 and minus its height. One AnimatorSet
 * runs the toolbar together with every provider's animator, so they move as one. A new request
 * cancels the running set. Each animator starts from the view's current position and its time is
 * scaled to the distance left, so a reversal midway stays smooth. ToolbarScrollHandler and the
 * ToolbarCallbacks decide when scrolling asks for a change.
 */
package ru.pelraro.uikit.actionbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows and hides the toolbar by sliding it up out of sight, together with the views whose
 * AnimatorProviders were added, which move along with it. Without auto-hide the toolbar stays
 * shown.
 */
public class ActionBarController {

    private static final int ANIMATION_DURATION = 200;

    private final View toolbarView;
    private final boolean autoHide;
    /**
     * Set at the start of each request, before the animation ends, which is why getState also
     * reports a toolbar that is still sliding in.
     */
    private boolean shown = true;
    private AnimatorProvider animatorProvider;
    private final List<AnimatorProvider> animatorProviders = new ArrayList<AnimatorProvider>();
    /**
     * Kept so that a new request can cancel the previous set before starting its own.
     */
    private Animator runningAnimator;

    ActionBarController(View toolbarView, boolean autoHide) {
        this.toolbarView = toolbarView;
        this.autoHide = autoHide;
    }

    /**
     * Moves the view's translationY to y. The time is the part of duration that the way left
     * takes of distance, so a view halfway there gets half the time.
     */
    public static Animator createAnimator(View view, float y, float distance, int duration) {
        float from = view.getTranslationY();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, from, y);
        // Worked case: with height 100 and duration 200, a view at -50 moving to 0 gets 200 * 50 /
        // 100 = 100 ms. A zero distance, as with an unmeasured view, gives 0 instead of dividing
        // by zero.
        animator.setDuration(distance == 0 ? 0 : (long) (duration * Math.min(1f, Math.abs(y - from) / distance)));
        return animator;
    }

    /**
     * The provider of the view that always moves with the toolbar, such as its shadow.
     */
    public void setAnimatorProvider(AnimatorProvider animatorProvider) {
        this.animatorProvider = animatorProvider;
    }

    public void addAnimatorProvider(AnimatorProvider provider) {
        // Duplicates, judged by equals, are ignored, so a provider never gets two animators in one
        // set.
        if (!animatorProviders.contains(provider)) {
            animatorProviders.add(provider);
        }
    }

    public void removeAnimatorProvider(AnimatorProvider provider) {
        animatorProviders.remove(provider);
    }

    /**
     * Whether the toolbar is shown, or is being shown.
     */
    public boolean getState() {
        return shown;
    }

    public int getVisibleToolbarHeight() {
        // Height plus the negative translation: 56 and -20 give 36; a toolbar fully hidden, or
        // further, gives 0.
        return Math.max(0, Math.round(toolbarView.getHeight() + toolbarView.getTranslationY()));
    }

    /**
     * Brings the toolbar (the view this controller moves) back into sight.
     */
    public void showToolbar(boolean animate, View toolbarView) {
        updateActionBar(true, animate);
    }

    /**
     * Slides the toolbar and the added views in or out; without animate they jump there.
     */
    public void updateActionBar(boolean shown, boolean animate) {
        // Without auto-hide, a hide request is turned into a show, so the toolbar never leaves.
        this.shown = shown || !autoHide;
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        int duration = animate ? ANIMATION_DURATION : 0;
        int height = toolbarView.getHeight();
        List<Animator> animators = new ArrayList<Animator>();
        animators.add(createAnimator(toolbarView, this.shown ? 0 : -height, height, duration));
        // A copy, so the single provider joins this run without being added to the registered
        // list.
        List<AnimatorProvider> providers = new ArrayList<AnimatorProvider>(animatorProviders);
        if (animatorProvider != null) {
            providers.add(animatorProvider);
        }
        for (AnimatorProvider provider : providers) {
            animators.add(this.shown ? provider.getShowAnimator(duration) : provider.getHideAnimator(duration));
        }
        AnimatorSet set = new AnimatorSet();
        // All animators start together; with animate false their durations are 0, and the views
        // jump to their ends.
        set.playTogether(animators);
        runningAnimator = set;
        set.start();
    }

    /**
     * Gives the animators that move a view along with the toolbar.
     */
    public interface AnimatorProvider {

        Animator getShowAnimator(int duration);

        Animator getHideAnimator(int duration);
    }

    /**
     * Tells whether scrolling may show or hide the toolbar now.
     */
    public interface ScrollStateChecker {

        boolean shouldToggleToolbar();
    }

    /**
     * Where scrolling reports that the toolbar should be shown or hidden. It does so only while
     * every added ScrollStateChecker agrees.
     */
    public interface ToolbarCallbacks {

        void addScrollStateChecker(ScrollStateChecker checker);

        void removeScrollStateChecker(ScrollStateChecker checker);

        boolean canToggleToolbar();

        void onActionBarVisibilityChanged(boolean visible);
    }

    public abstract static class ActionBarCallbacksBase implements ToolbarCallbacks {

        private final List<ScrollStateChecker> checkers = new ArrayList<ScrollStateChecker>();

        @Override
        public void addScrollStateChecker(ScrollStateChecker checker) {
            if (!checkers.contains(checker)) {
                checkers.add(checker);
            }
        }

        @Override
        public void removeScrollStateChecker(ScrollStateChecker checker) {
            checkers.remove(checker);
        }

        @Override
        public boolean canToggleToolbar() {
            // Any checker that says no blocks the toggle; with no checkers, toggling is always
            // allowed.
            for (ScrollStateChecker checker : checkers) {
                if (!checker.shouldToggleToolbar()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Turns scroll steps into show and hide requests: once the scroll in one direction passes the
     * touch slop, scrolling down asks to hide the toolbar and scrolling up to show it.
     */
    public static class ToolbarScrollHandler {

        private final ToolbarCallbacks callbacks;
        private final int touchSlop;
        private int scrolled;

        public ToolbarScrollHandler(Context context, ToolbarCallbacks callbacks) {
            this.callbacks = callbacks;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        /**
         * Adds up scrolling in one direction. With a touch slop of 8, steps of 5 and 5 reach 10
         * and ask to hide the toolbar. A step the other way, such as 5 then -3, restarts the count
         * and leaves -3.
         */
        public void onScroll(int dy) {
            if (dy == 0) {
                return;
            }
            if ((dy > 0) != (scrolled > 0)) {
                scrolled = 0;
            }
            scrolled += dy;
            if (Math.abs(scrolled) > touchSlop) {
                boolean visible = scrolled < 0;
                // The count is cleared even when the callbacks refuse, so a blocked request is not
                // carried into a later one.
                scrolled = 0;
                if (callbacks.canToggleToolbar()) {
                    callbacks.onActionBarVisibilityChanged(visible);
                }
            }
        }
    }
}
