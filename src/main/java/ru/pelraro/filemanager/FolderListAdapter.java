/*
 * Feeds a spinner whose entries are the folder names of a path, in order. The closed spinner shows
 * only the selected name. Each drop-down row is indented by its depth. The last entry is marked as
 * the current folder with its own icon, text colour and highlight. Both row kinds cache their
 * child views in a holder kept as the view's tag, so recycled rows skip the lookups.
 */
package ru.pelraro.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import ru.app.R;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "FolderListAdapter")
public class FolderListAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    private static final Log log = Log.getLog(FolderListAdapter.class);
    /**
     * The same list handed to the superclass; positions here index straight into it, so it must
     * stay in step with what the spinner shows.
     */
    private final List<String> items;

    private final int dropDownLayoutResId;

    private final int layoutResId;

    public FolderListAdapter(Context context, int layoutRes, List<String> objects, int dropDownLayoutRes) {
        super(context, layoutRes, objects);
        this.items = objects;
        this.layoutResId = layoutRes;
        this.dropDownLayoutResId = dropDownLayoutRes;
    }

    /**
     * Reuses convertView and its tagged holder when one is passed, and inflates a new row only
     * otherwise. A null folder name leaves whatever text the recycled row already had.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ItemHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResId, null);
            holder = new ItemHolder();
            holder.icon = (ImageView) v.findViewById(R.id.folder_icon);
            holder.label = (TextView) v.findViewById(R.id.folder_name);
            v.setTag(holder);
        } else {
            holder = (ItemHolder) v.getTag();
        }
        String folderName = items.get(position);
        if (folderName != null) {
            // bind data to view
            holder.label.setText(folderName);
        }
        return v;
    }

    /**
     * Builds the drop-down row in the same holder-reuse way, then sets its padding after binding,
     * since a recycled row may come from another depth.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        DropDownHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(dropDownLayoutResId, parent, false);
            holder = new DropDownHolder();
            holder.icon = (ImageView) v.findViewById(R.id.dropdown_folder_icon);
            holder.label = (HighlightedTextView) v.findViewById(R.id.dropdown_folder_name);
            v.setTag(holder);
        } else {
            holder = (DropDownHolder) v.getTag();
        }

        bindDropDownView(holder, position);

        // deeper folders in the path are indented further
        int paddingValue = getContext().getResources().getDimensionPixelSize(R.dimen.folder_dropdown_padding);
        // Left padding grows with position: with a padding dimension of 8px, position 0 gets 8px
        // and position 2 gets 24px, while the other three sides stay at 8px.
        v.setPadding(paddingValue * (position + 1), paddingValue, paddingValue, paddingValue);
        return v;
    }

    private void bindDropDownView(DropDownHolder holder, int position) {
        String folderName = items.get(position);
        if (folderName != null) {
            // Only the final entry of the list counts as the current folder; every other row gets
            // the plain icon and colour, which also resets rows recycled from the last position.
            boolean isLastVisibleRow = (position == (items.size() - 1));
            // bind data to view
            holder.label.setText(folderName);
            holder.label.setHighlighted(isLastVisibleRow);
            if (isLastVisibleRow) {
                holder.icon.setImageResource(R.drawable.ic_folder_current);
                holder.label.setTextColor(getContext().getResources().getColor(R.color.folder_current_text));
            } else {
                holder.icon.setImageResource(R.drawable.ic_folder);
                holder.label.setTextColor(getContext().getResources().getColor(R.color.folder_text));
            }
        }
    }

    /**
     * Holders only cache child lookups; the drop-down one needs the highlighting label type for
     * setHighlighted.
     */
    private static class ItemHolder {
        ImageView icon;
        TextView label;
    }

    private static class DropDownHolder {
        ImageView icon;
        HighlightedTextView label;
    }
}
