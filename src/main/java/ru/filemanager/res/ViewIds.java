/*
 * Re-exports from R the view ids of the file browser screen and its rows, so views can be looked
 * up by these names with findViewById.
 */
package ru.filemanager.res;

import ru.app.R;

public final class ViewIds {

    public static final int recycler_view = R.id.recycler_view;
    public static final int empty_view = R.id.empty_view;
    public static final int check_container = R.id.check_container;
    public static final int check_box = R.id.check_box;
    public static final int file_name = R.id.file_name;
    public static final int file_details = R.id.file_details;
    public static final int directory_icon = R.id.directory_icon;
    public static final int directory_name = R.id.directory_name;

    private ViewIds() {
    }
}
