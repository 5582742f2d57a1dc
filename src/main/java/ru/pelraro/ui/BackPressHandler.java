package ru.pelraro.ui;

/**
 * A screen part that may take the back press for itself.
 */
public interface BackPressHandler {

    /**
     * Returns true when the back press was handled here.
     */
    boolean handlesBackPress();
}
