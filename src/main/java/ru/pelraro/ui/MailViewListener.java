package ru.pelraro.ui;

/**
 * The host of a mails list: it shows the mail picked in the list and the header above the list.
 */
public interface MailViewListener {

    void showHeader();

    void hideHeader();

    void resetHeader();

    boolean isHeaderShown();

    int getHeaderHeight();

    void onSelectionCleared();

    void closeFragment();
}
