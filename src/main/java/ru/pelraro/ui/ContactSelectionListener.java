package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

/**
 * The host of a mail view: it is told what is done with the addresses of the mail.
 */
public interface ContactSelectionListener {

    void onContactSelected(ContactInfoFragment.ContactInfo contactInfo);

    void onMailContentLoaded(String messageId);

    void onMailContentLoadFailed(String messageId);

    /**
     * The top padding of the mail view's content.
     */
    int getContentTopPadding(boolean hasHeader);

    void updateReplyMenuState();
}
