/*
 * Declares the display calls of a search screen: reset, a suggestion, a contact summary, result
 * counts and an error status.
 */
package ru.pelraro.fragments.mailbox;

public interface SearchView {

    void reset();

    void showSuggestion(String email);

    void showContact(String email, String name, int unreadCount, int totalCount, String contactId);

    void showSearchResult(String search, int unreadCount, int totalCount);

    void showError(String status);

}
