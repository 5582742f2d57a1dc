/*
 * A single-row adapter whose row and item are both the current query string. SuggestionsAdapter
 * sets the query from its filter and does the notifying.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row, the typed text: picking it searches the letters for that text. Its item is the text
 * itself, so the search field keeps it.
 */
public class LettersSuggestions extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so before any filtering the single row shows no text.
     */
    private String query = "";

    public LettersSuggestions(Context context) {
        this.context = context;
    }

    /**
     * Package access, called from SuggestionsAdapter's filter, which notifies afterwards; this
     * setter does not refresh the list itself.
     */
    void setQuery(String query) {
        this.query = query;
    }

    @Override
    public int getCount() {
        // Always one row, even for an empty query.
        return 1;
    }

    @Override
    public String getItem(int position) {
        return query;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(query);
        return view;
    }
}
