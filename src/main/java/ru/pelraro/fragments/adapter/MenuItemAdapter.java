/*
 * Shows a list of MenuItem2 entries in the folder_list_item layout, each with a start icon, a
 * title, and an optional end icon drawn as the title's right compound drawable. The adapter reads
 * the list it was given without copying it, and getItemId returns 0 for every row.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MenuItemAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private List<MenuAdapter.MenuItem2> menuItems;

    public MenuItemAdapter(Context context, List<MenuAdapter.MenuItem2> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a fresh row is inflated; recycled rows are fully rebound below, so nothing from the
        // previous item remains.
        if (view == null) {
            view = inflater.inflate(com.my.mail.R.layout.folder_list_item, null);
        }
        ImageView labelIcon = (ImageView) view.findViewById(com.my.mail.R.id.left_icon);
        labelIcon.setImageResource(getMenuItem(position).iconRes);
        final int right = getMenuItem(position).endIconRes;
        TextView labelText = (TextView) view.findViewById(com.my.mail.R.id.text);
        labelText.setText(getMenuItem(position).title);
        // An endIconRes of 0 clears any end drawable left over from a recycled row.
        labelText.setCompoundDrawablesWithIntrinsicBounds(0, 0, right, 0);
        return view;
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    public MenuAdapter.MenuItem2 getMenuItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
