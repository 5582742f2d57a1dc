/*
 * Combines the section headers with a Filter for the search field. The filter matches against a
 * snapshot taken at construction. It publishes by clearing and refilling the caller's list, which
 * a PeopleSuggestions section shows, and then passes the typed text to the LettersSuggestions
 * section if one was added. notifyDataSetChanged after publishing refreshes both sections through
 * SectionedAdapter.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The drop-down of the search field: its filter refills the given people list (the one the
 * PeopleSuggestions section shows) with the people whose search key holds the typed text, leaving
 * out the account's own address, and hands the text to the LettersSuggestions section.
 */
public class SuggestionsAdapter extends SectionedAdapter implements Filterable {

    /**
     * The caller's list, changed only in publishResults.
     */
    private final List<SearchSuggestion> shown;
    /**
     * A copy made once. Filtering always starts from it, so earlier results never narrow later
     * ones, and suggestions added to the caller's list afterwards are not included.
     */
    private final List<SearchSuggestion> all;
    private final String ownLogin;
    private LettersSuggestions letters;

    public SuggestionsAdapter(Context context, List<SearchSuggestion> suggestions, MailboxContext mailboxContext) {
        super(context);
        shown = suggestions;
        all = new ArrayList<SearchSuggestion>(suggestions);
        // Read once and compared with each suggestion's email, ignoring case.
        ownLogin = mailboxContext.getProfile().getLogin();
    }

    @Override
    public void addSection(Section2 section) {
        // Remembers the letters section so the filter can set its query; if several are added, the
        // last one wins.
        if (section.adapter instanceof LettersSuggestions) {
            letters = (LettersSuggestions) section.adapter;
        }
        super.addSection(section);
    }

    @Override
    protected View getSectionView(String caption, int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.folder_list_section_item, parent, false);
        ((TextView) view.findViewById(R.id.text)).setText(caption);
        return view;
    }

    @Override
    public Filter getFilter() {
        // A new Filter on each call. performFiltering runs on the filter's worker thread and reads
        // only the snapshot, while publishResults runs on the UI thread and changes the shown
        // list.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The typed text is lowercased before matching; the search key is compared as it
                // is stored.
                String text = String.valueOf(constraint).toLowerCase();
                List<SearchSuggestion> matches = new ArrayList<SearchSuggestion>();
                for (SearchSuggestion suggestion : all) {
                    if (!suggestion.getEmail().equalsIgnoreCase(ownLogin) && suggestion.getSearchKey().contains(text)) {
                        matches.add(suggestion);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                // One more than the matches, so the count is never zero even when no person
                // matches; no matches gives 1.
                results.count = matches.size() + 1;
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown.clear();
                shown.addAll((List<SearchSuggestion>) results.values);
                if (letters != null) {
                    letters.setQuery(String.valueOf(constraint));
                }
                notifyDataSetChanged();
            }
        };
    }
}
