/*
 * Sorts a file name into one of fifteen categories and returns whatever type object a subclass
 * maps that category to. getFileType runs the tests in a fixed order and stops at the first one
 * that passes. Ten tests match the name against string arrays read from the Context's resources.
 * Four ask Android's MimeTypeMap for a MIME type and check its top-level part. isDefault repeats
 * the same fourteen tests negated, so it is true exactly when getFileType falls through to
 * getDefault.
 */
package ru.pelraro.filemanager.models;

import android.content.Context;
import android.webkit.MimeTypeMap;

import ru.filemanager.res.ArrayIds;

public abstract class FileTypeResolver<T extends FileTypeResolver.FileType> {

    protected abstract T getBook();
    protected abstract T getDoc();
    protected abstract T getPdf();
    protected abstract T getZip();
    protected abstract T getApk();
    protected abstract T getHtml();
    protected abstract T getText();
    protected abstract T getPpt();
    protected abstract T getPowerPoint();
    protected abstract T getExcel();
    protected abstract T getPassbook();
    protected abstract T getVideo();
    protected abstract T getAudio();
    protected abstract T getImage();
    protected abstract T getDefault();

    public T getFileType(String name, Context context) {
        return isPowerPoint(name, context) ?
                getPowerPoint() :
                isPassbook(name, context) ?
                        getPassbook() :
                        isBook(name, context) ?
                                getBook() :
                                isDocFile(name, context) ?
                                        getDoc() :
                                        isExcelFile(name, context) ?
                                                getExcel() :
                                                isPPT(name, context) ?
                                                        getPpt() :
                                                        isPdfFile(name, context) ?
                                                                getPdf() :
                                                                isApkFile(name, context) ?
                                                                        getApk() :
                                                                        isZipFile(name, context) ?
                                                                                getZip() :
                                                                                isVideoFile(name) ?
                                                                                        getVideo() :
                                                                                        isAudioFile(name) ?
                                                                                                getAudio() :
                                                                                                isImageFile(name) ?
                                                                                                        getImage() :
                                                                                                        isHtmlFile(name, context) ?
                                                                                                                getHtml() :
                                                                                                                isTextFile(name) ? getText() :
                                                                                                                        getDefault();
    }

    public interface FileType
    {

    }

    /**
     * Only a leading dot is stripped. ".mp4" looks up "mp4" and gives "video/mp4". A name such as
     * "clip.mp4" has no leading dot, so an empty extension is looked up instead of "mp4".
     */
    public static String getMimeType(String name) {
        String ext = name.startsWith(".") ? name.substring(1) : "";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public static boolean isDocFile(String fileName, Context context) {
        return checkExt(fileName, context.getResources().getStringArray(ArrayIds.doc));
    }

    public static boolean isExcelFile(String fileName, Context context) {
        return checkExt(fileName, context.getResources().getStringArray(ArrayIds.excel));
    }

    public static boolean isPPT(String fileName, Context context) {
        return checkExt(fileName, context.getResources().getStringArray(ArrayIds.ppt));
    }

    public static boolean isPowerPoint(String fileName, Context context) {
        return checkExt(fileName, context.getResources().getStringArray(ArrayIds.powerPoint));
    }

    public static boolean isBook(String fileName, Context context) {
        return checkExt(fileName, context.getResources().getStringArray(ArrayIds.book));
    }

    public static boolean isPassbook(String fileName, Context context) {
        return checkExt(fileName, context.getResources().getStringArray(ArrayIds.passbook));
    }

    public static boolean isPdfFile(String fileName, Context context) {
        return checkExt(fileName, context.getResources().getStringArray(ArrayIds.pdf));
    }

    public static boolean isZipFile(String fileName, Context context) {
        return checkExt(fileName, context.getResources().getStringArray(ArrayIds.zip));
    }

    public static boolean isApkFile(String fileName, Context context) {
        return checkExt(fileName, context.getResources().getStringArray(ArrayIds.apk));
    }

    public static boolean isVideoFile(String fileName) {
        String type = getMimeType(fileName);
        return type != null && type.startsWith("video");
    }

    public static boolean isAudioFile(String fileName) {
        String type = getMimeType(fileName);
        return type != null && type.startsWith("audio");
    }

    public static boolean isImageFile(String fileName) {
        String type = getMimeType(fileName);
        return type != null && type.startsWith("image");
    }

    public static boolean isTextFile(String fileName) {
        String type = getMimeType(fileName);
        return type != null && type.startsWith("text");
    }

    public static boolean isHtmlFile(String fileName, Context context) {
        return checkExt(fileName, context.getResources().getStringArray(ArrayIds.html));
    }

    /**
     * Compares the whole name with each entry, ignoring only case, with no suffix or substring
     * matching. The argument must therefore have the same form as the array entries. An empty
     * array gives false, and the loop stops at the first match.
     */
    public static boolean checkExt(String name, String[] exts) {
        boolean b = false;
        for(String ext : exts) {
            if(ext.equalsIgnoreCase(name)) {
                b = true;
                break;
            }
        }

        return b;
    }

    /**
     * This must list the same fourteen tests as getFileType. If a category is added there but not
     * here, isDefault reports true for names that no longer resolve to the default.
     */
    public static boolean isDefault(String fileName, Context context) {
        return !(isPowerPoint(fileName, context) || isPassbook(fileName, context) || isBook(fileName, context) ||
                 isDocFile(fileName, context) || isExcelFile(fileName, context) || isPPT(fileName, context) ||
                 isPdfFile(fileName, context) || isApkFile(fileName, context) || isZipFile(fileName, context) ||
                 isVideoFile(fileName) || isAudioFile(fileName) ||
                 isImageFile(fileName) || isHtmlFile(fileName, context) || isTextFile(fileName));
    }
}
