/*
 * Flattens a list of sections into one ListView adapter by walking the sections in order on every
 * call. Each section's size plus one header is subtracted until the position falls inside a
 * section. Position 0 of a section is its header, built by the subclass; positions 1 to count map
 * to the inner adapter's rows 0 to count - 1. Sections can only be added, and each addition
 * notifies.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections, each a header row with the section's caption followed by the rows of the
 * section's adapter. Header rows have view type 0 and cannot be selected; the rows of the sections
 * keep their own view types, shifted past those of the sections before them.
 */
public abstract class SectionedAdapter extends BaseAdapter {

    public static class Section2 {

        /**
         * Package access lets classes in this package read the section, as SuggestionsAdapter does
         * with the adapter.
         */
        final String caption;
        final Adapter adapter;

        public Section2(String caption, Adapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }

    private final Context context;
    private final List<Section2> sections = new ArrayList<Section2>();

    public SectionedAdapter(Context context) {
        this.context = context;
    }

    public void addSection(Section2 section) {
        sections.add(section);
        notifyDataSetChanged();
    }

    protected Context getContext() {
        return context;
    }

    protected abstract View getSectionView(String caption, int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (Section2 section : sections) {
            // Each section adds its rows plus one header, so an empty section still shows its
            // header.
            count += section.adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (Section2 section : sections) {
            if (position == 0) {
                // A header row returns the Section2 itself.
                return section;
            }
            if (position <= section.adapter.getCount()) {
                return section.adapter.getItem(position - 1);
            }
            // Skips this section: its header and all its rows.
            position -= section.adapter.getCount() + 1;
        }
        // Positions at or beyond getCount fall through to null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Starts at 1 for the shared header type 0; for example, sections with 1 and 2 view types
        // give 4.
        int count = 1;
        for (Section2 section : sections) {
            count += section.adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Inner types are shifted by the number of types before them. Example: A has 2 rows of 1
        // type and B has 3 rows of 2 types. Position 4 skips A's 3 rows, leaving position 1 and
        // offset 2, and returns 2 plus B's type for its row 0. Position 3 becomes 0 and is B's
        // header.
        int typeOffset = 1;
        for (Section2 section : sections) {
            if (position == 0) {
                return 0;
            }
            if (position <= section.adapter.getCount()) {
                return typeOffset + section.adapter.getItemViewType(position - 1);
            }
            position -= section.adapter.getCount() + 1;
            typeOffset += section.adapter.getViewTypeCount();
        }
        // IGNORE_ITEM_VIEW_TYPE keeps ListView from recycling the view.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because header rows are disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only headers have type 0, since inner types start at offset 1.
        return getItemViewType(position) != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionIndex = 0;
        for (Section2 section : sections) {
            if (position == 0) {
                // The subclass receives the section's index, not the row position.
                return getSectionView(section.caption, sectionIndex, convertView, parent);
            }
            if (position <= section.adapter.getCount()) {
                return section.adapter.getView(position - 1, convertView, parent);
            }
            position -= section.adapter.getCount() + 1;
            sectionIndex++;
        }
        return null;
    }
}
