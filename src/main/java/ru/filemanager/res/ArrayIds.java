/*
 * Exposes the string-array ids of the file-category extension lists as constants in this package.
 * Each field copies the id of the same name from R, and the private constructor keeps the class
 * from being instantiated.
 */
package ru.filemanager.res;

import ru.app.R;

/**
 * String arrays of file extensions, one per category, each entry with its leading dot.
 */
public final class ArrayIds {

    public static final int doc = R.array.doc;
    public static final int excel = R.array.excel;
    public static final int ppt = R.array.ppt;
    public static final int powerPoint = R.array.powerPoint;
    public static final int book = R.array.book;
    public static final int passbook = R.array.passbook;
    public static final int pdf = R.array.pdf;
    public static final int zip = R.array.zip;
    public static final int apk = R.array.apk;
    public static final int html = R.array.html;

    private ArrayIds() {
    }
}
