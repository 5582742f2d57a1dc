/*
 * Re-exports from R the styleable arrays and attribute indexes of the file browser and gallery
 * themes. Each int[] lists attribute ids, and each index constant is a position in its own array,
 * which is how obtainStyledAttributes results are read. An index is valid only against the array
 * it belongs to.
 */
package ru.filemanager.res;

import ru.app.R;

public final class Styleables {

    public static final int[] FileBrowserTheme = R.styleable.FileBrowserTheme;
    public static final int FileBrowserTheme_fileItemLayout = R.styleable.FileBrowserTheme_fileItemLayout;
    public static final int FileBrowserTheme_directoryItemLayout = R.styleable.FileBrowserTheme_directoryItemLayout;

    public static final int[] GalleryTheme = R.styleable.GalleryTheme;
    public static final int GalleryTheme_itemBackground = R.styleable.GalleryTheme_itemBackground;
    public static final int GalleryTheme_placeholder = R.styleable.GalleryTheme_placeholder;
    public static final int GalleryTheme_selectedItemBackground = R.styleable.GalleryTheme_selectedItemBackground;
    public static final int GalleryTheme_divider = R.styleable.GalleryTheme_divider;
    public static final int GalleryTheme_spacing = R.styleable.GalleryTheme_spacing;
    public static final int GalleryTheme_imagePlaceholder = R.styleable.GalleryTheme_imagePlaceholder;
    public static final int GalleryTheme_videoPlaceholder = R.styleable.GalleryTheme_videoPlaceholder;
    public static final int GalleryTheme_videoPlaceholderBackground = R.styleable.GalleryTheme_videoPlaceholderBackground;

    private Styleables() {
    }
}
