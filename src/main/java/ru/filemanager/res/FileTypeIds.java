/*
 * Gives the file browser one drawable id per file category, copied from R, so it can choose a row
 * icon by category. It also holds the fallback icon and the dividers drawn above and below
 * selected rows. The private constructor keeps the class from being instantiated.
 */
package ru.filemanager.res;

import ru.app.R;

/**
 * Drawables of the file browser: one icon per file category, and the dividers around selected rows.
 */
public final class FileTypeIds {

    public static final int audio = R.drawable.ic_file_audio;
    public static final int excel = R.drawable.ic_file_excel;
    public static final int video = R.drawable.ic_file_video;
    public static final int image = R.drawable.ic_file_image;
    public static final int ppt = R.drawable.ic_file_ppt;
    public static final int doc = R.drawable.ic_file_doc;
    public static final int pdf = R.drawable.ic_file_pdf;
    public static final int powerPoint = R.drawable.ic_file_power_point;
    public static final int text = R.drawable.ic_file_text;
    public static final int html = R.drawable.ic_file_html;
    public static final int zip = R.drawable.ic_file_zip;
    public static final int book = R.drawable.ic_file_book;
    public static final int apk = R.drawable.ic_file_apk;
    public static final int passbook = R.drawable.ic_file_passbook;
    public static final int defaultType = R.drawable.ic_file_default;

    /**
     * Holds the same drawable as defaultType, so either name gives the fallback icon; the two
     * lines must be kept in step if the icon changes.
     */
    public static final int default_file_icon = R.drawable.ic_file_default;

    public static final int top_divider = R.drawable.file_top_divider;
    public static final int bottom_divider = R.drawable.file_bottom_divider;

    private FileTypeIds() {
    }
}
