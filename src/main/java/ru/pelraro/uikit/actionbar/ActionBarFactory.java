/*
 * Creates toolbar controllers and wires a RecyclerView's vertical scrolling into the toolbar's
 * scroll handling.
 */
package ru.pelraro.uikit.actionbar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Makes the controller of a screen's toolbar, and the scroll listener that drives it.
 */
public final class ActionBarFactory {

    private ActionBarFactory() {
    }

    /**
     * The content scrolls under the toolbar, so only the toolbar view moves.
     */
    public static ActionBarController create(View contentView, View toolbarView, boolean autoHide) {
        // The controller's constructor is package-private, so screens get their controller through
        // here.
        return new ActionBarController(toolbarView, autoHide);
    }

    /**
     * Whether the toolbar lies over the content and slides away, which needs property animation.
     */
    public static boolean isOverlayEnabled() {
        // HONEYCOMB is API level 11, the first level with property animators such as
        // ObjectAnimator.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Passes a list's scrolling to the toolbar's callbacks.
     */
    public static class ScrollListener extends RecyclerView.OnScrollListener {

        /**
         * One handler per listener, so each list keeps its own scroll count.
         */
        private final ActionBarController.ToolbarScrollHandler scrollHandler;

        public ScrollListener(Context context, ActionBarController.ToolbarCallbacks toolbarCallbacks) {
            scrollHandler = new ActionBarController.ToolbarScrollHandler(context, toolbarCallbacks);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only vertical movement matters: dx is ignored, and the handler drops a zero dy.
            scrollHandler.onScroll(dy);
        }
    }
}
