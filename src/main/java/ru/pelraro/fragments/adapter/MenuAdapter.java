/*
 * Sectioned menu list built on SectionedAdapter. The constructor adds each given Section2 in
 * order, and this class supplies only the section header view, a folder_list_section_item row
 * showing the caption. MenuItem2 is one menu entry: an action to run, a start icon, a title and an
 * optional end icon.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MenuAdapter extends SectionedAdapter {

    public static class MenuItem2 {

        final int iconRes;
        final String title;
        final int endIconRes;
        public final Runnable action;

        public MenuItem2(Runnable action, int iconRes, String title) {
            // The end icon defaults to 0, which MenuItemAdapter passes on as no end drawable.
            this(action, iconRes, title, 0);
        }

        public MenuItem2(Runnable action, int iconRes, String title, int endIconRes) {
            this.action = action;
            this.iconRes = iconRes;
            this.title = title;
            this.endIconRes = endIconRes;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Returns the title, so anything that prints the item shows its title.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    public MenuAdapter(Context context, Section2 ... sections) {
        super(context);
        for (Section2 section : sections) {
            addSection(section);
        }
    }

    @Override
    protected View getSectionView(String caption, int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled header is reused; a new one is inflated against parent without being
        // attached, so its layout params come from parent.
        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(com.my.mail.R.layout.folder_list_section_item, parent, false);
        }
        TextView labelText = (TextView) view.findViewById(com.my.mail.R.id.text);
        labelText.setText(caption);
        return view;
    }
}
