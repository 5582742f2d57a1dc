/*
 * Gives fragments the toolbar controller that moves the bar, and the callbacks that their
 * scrolling reports to.
 */
package ru.pelraro.ui;

import ru.pelraro.uikit.actionbar.ActionBarController;

/**
 * An activity with a toolbar that its fragments can slide away and bring back.
 */
public interface ToolbarHost {

    ActionBarController getToolbar();

    ActionBarController.ToolbarCallbacks getToolbarView();
}
