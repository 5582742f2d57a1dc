/*
 * A one-method listener for a changed text value.
 */
package ru.pelraro.ui;

/**
 * Takes a text, such as the title of the folder being shown.
 */
public interface StringValueListener {

    void onValueChanged(String value);
}
