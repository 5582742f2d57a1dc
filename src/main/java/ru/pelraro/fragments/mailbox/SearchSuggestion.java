/*
 * Holds one person suggestion for the search field: a name, an email, and a lowercase search key
 * that SearchMailsFragment.buildSearchKeys fills in from both. toString returns just the name.
 */
package ru.pelraro.fragments.mailbox;

public class SearchSuggestion {

    private String name;

    private String email;

    private String searchKey;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
