/*
 * Callback that gets the old and the new count of selected mails, for example 2 then 3.
 */
package ru.pelraro.mailbox;

/**
 * Told when the number of selected mails in a list changes.
 */
public interface ChangeNotifier {

    void onSelectionCountChanged(int oldCount, int newCount);
}
