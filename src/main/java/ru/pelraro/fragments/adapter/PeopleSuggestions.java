/*
 * An adapter over a list it holds by reference; SuggestionsAdapter refills that same list, so the
 * count and rows follow it without copying. Rows use the platform two-line layout, with the name
 * in text1 and the email in text2, and recycled views are rebound.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.fragments.mailbox.SearchSuggestion;

/**
 * People offered by the search field, a name over an address per row.
 */
public class PeopleSuggestions extends BaseAdapter {

    private final Context context;
    private final List<SearchSuggestion> people;

    public PeopleSuggestions(Context context, List<SearchSuggestion> people) {
        this.context = context;
        this.people = people;
    }

    @Override
    public int getCount() {
        return people.size();
    }

    @Override
    public SearchSuggestion getItem(int position) {
        return people.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids shift whenever the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getEmail());
        return view;
    }
}
