/*
 * Checks, under Robolectric, that scrolls fed to the factory's scroll listener hide and show the
 * toolbar, that a refusing scroll-state checker or a disabled auto-hide keeps it shown, and that
 * an animation already part way gets a shorter duration. Each listFor call builds a fresh
 * controller whose callbacks write every visibility change back into it, so getState reports the
 * last decision.
 */
package ru.pelraro.uikit.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionBarControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ActionBarController controller;
    /**
     * The checker reads this on every scroll, so a test can change it after listFor and the next
     * onScrolled sees the new value.
     */
    private boolean toggleAllowed = true;

    private ActionBarFactory.ScrollListener listFor(boolean autoHide) {
        controller = ActionBarFactory.create(new View(context), new View(context), autoHide);
        ActionBarController.ToolbarCallbacks callbacks = new ActionBarController.ActionBarCallbacksBase() {
            @Override
            public void onActionBarVisibilityChanged(boolean visible) {
                controller.updateActionBar(visible, visible);
            }
        };
        callbacks.addScrollStateChecker(new ActionBarController.ScrollStateChecker() {
            @Override
            public boolean shouldToggleToolbar() {
                return toggleAllowed;
            }
        });
        return new ActionBarFactory.ScrollListener(context, callbacks);
    }

    @Test
    public void scrollingDownHidesTheToolbarAndScrollingUpShowsIt() {
        ActionBarFactory.ScrollListener list = listFor(true);
        // A 1 px scroll down still leaves the toolbar shown, so hiding needs more than the
        // smallest movement.
        list.onScrolled(null, 0, 1);
        assertTrue(controller.getState());
        list.onScrolled(null, 0, 200);
        assertFalse(controller.getState());
        list.onScrolled(null, 0, -200);
        assertTrue(controller.getState());
    }

    @Test
    public void theToolbarStaysWhenACheckerRefusesOrAutoHideIsOff() {
        ActionBarFactory.ScrollListener list = listFor(true);
        toggleAllowed = false;
        list.onScrolled(null, 0, 200);
        assertTrue(controller.getState());

        // A new controller and listener replace the first ones; toggleAllowed is set back so that
        // only autoHide differs.
        list = listFor(false);
        toggleAllowed = true;
        list.onScrolled(null, 0, 200);
        assertTrue(controller.getState());
    }

    @Test
    public void aViewPartWayThereGetsThatPartOfTheTime() {
        View view = new View(context);
        view.setTranslationY(-50);
        // With the view already 50 px along a 100 px travel, only half of the 200 ms remains: 100.
        assertEquals(100, ActionBarController.createAnimator(view, 0, 100, 200).getDuration());
    }
}
