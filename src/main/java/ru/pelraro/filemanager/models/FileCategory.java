/*
 * Implements FileTypeResolver.FileType with just an icon resource id, fixed at construction, for
 * the browser to draw.
 */
package ru.pelraro.filemanager.models;

/**
 * A file category as the file browser shows it: the icon drawn for files of that kind.
 */
public class FileCategory implements FileTypeResolver.FileType {

    private final int iconResId;

    public FileCategory(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getIconResId() {
        return iconResId;
    }
}
