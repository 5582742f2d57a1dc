/*
 * Callbacks from a mails list to the activity that hosts it, for showing a mail, driving the
 * toolbar and closing the open mail.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.MailViewFragment;

/**
 * The host of a mails list: it shows the mail picked in the list and the toolbar above the list.
 * A list whose open mail is gone calls closeMailView; a host without a folders page closes on
 * onHomeAction.
 */
public interface MailViewListener {

    void showMail(MailViewFragment.HeaderInfo<?> headerInfo);

    void onHomeAction();

    void closeMailView();

    void onMailsListReady();

    boolean hasMailViewPane();

    int getHeaderHeight();
}
