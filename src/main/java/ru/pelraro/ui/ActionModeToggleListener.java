/*
 * Callback interface for components that must react when action mode is switched on or off.
 */
package ru.pelraro.ui;

public interface ActionModeToggleListener {
    void onActionModeToggled(boolean state);
}
