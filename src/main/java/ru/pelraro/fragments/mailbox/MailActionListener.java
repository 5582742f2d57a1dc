/*
 * Implementations must hand any UI work to the main thread themselves.
 */
package ru.pelraro.fragments.mailbox;

/**
 * Told when the shown mail has changed, e.g. when its body has been laid out in the web view.
 * May be called from any thread.
 */
public interface MailActionListener {
    void onMessageChanged();
}
