/*
 * A mail view talks to its host only through these callbacks.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

/**
 * The host of a mail view: it is told of a contact picked and of the mail's content loading or
 * failing to load, and keeps the reply menu and the content's top padding.
 */
public interface ContactSelectionListener {

    void onContactSelected(ContactInfoFragment.ContactInfo contactInfo);

    /**
     * Both load callbacks carry the message id of the mail concerned.
     */
    void onMailContentLoaded(String messageId);

    void onMailContentLoadFailed(String messageId);

    /**
     * The top padding of the mail view's content.
     */
    int getContentTopPadding(boolean hasHeader);

    void updateReplyMenuState();
}
