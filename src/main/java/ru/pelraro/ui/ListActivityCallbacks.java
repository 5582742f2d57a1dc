/*
 * A single notice for the mails list's host that the list is visible again.
 */
package ru.pelraro.ui;

/**
 * The host of the mails list, told when the list comes back on screen.
 */
public interface ListActivityCallbacks {

    void onChangeNotified();
}
