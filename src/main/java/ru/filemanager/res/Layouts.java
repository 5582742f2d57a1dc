/*
 * Re-exports the layout ids of the file browser screen and its file and directory rows from R.
 */
package ru.filemanager.res;

import ru.app.R;

public final class Layouts {

    public static final int file_browser_fragment = R.layout.file_browser_fragment;
    public static final int file_item = R.layout.file_item;
    public static final int directory_item = R.layout.directory_item;

    private Layouts() {
    }
}
