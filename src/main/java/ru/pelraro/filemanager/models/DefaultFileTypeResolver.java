/*
 * Supplies the concrete type objects that FileTypeResolver.getFileType returns. Each get method
 * the base class calls forwards to a matching protected create method. Each create method wraps
 * one FileTypeIds id in a new FileCategory. Because get and create are split, a subclass can
 * change what one category produces by overriding only its create method. The class extends the
 * raw FileTypeResolver, so the getters are typed as FileTypeResolver.FileType rather than
 * FileCategory.
 */
package ru.pelraro.filemanager.models;

import ru.filemanager.res.FileTypeIds;

public class DefaultFileTypeResolver extends FileTypeResolver {

    /**
     * Every getter builds a new object on each call instead of caching one. Comparing two results
     * with == is therefore false even when both name the same category.
     */
    @Override
    protected FileTypeResolver.FileType getApk() {
        return createApk();
    }

    @Override
    protected FileTypeResolver.FileType getAudio() {
        return createAudio();
    }

    @Override
    protected FileTypeResolver.FileType getBook() {
        return createBook();
    }

    @Override
    protected FileTypeResolver.FileType getDefault() {
        return createDefault();
    }

    @Override
    protected FileTypeResolver.FileType getDoc() {
        return createDoc();
    }

    @Override
    protected FileTypeResolver.FileType getExcel() {
        return createExcel();
    }

    @Override
    protected FileTypeResolver.FileType getHtml() {
        return createHtml();
    }

    @Override
    protected FileTypeResolver.FileType getImage() {
        return createImage();
    }

    @Override
    protected FileTypeResolver.FileType getPassbook() {
        return createPassbook();
    }

    @Override
    protected FileTypeResolver.FileType getPdf() {
        return createPdf();
    }

    @Override
    protected FileTypeResolver.FileType getPowerPoint() {
        return createPowerPoint();
    }

    @Override
    protected FileTypeResolver.FileType getPpt() {
        return createPpt();
    }

    @Override
    protected FileTypeResolver.FileType getText() {
        return createText();
    }

    @Override
    protected FileTypeResolver.FileType getVideo() {
        return createVideo();
    }

    @Override
    protected FileTypeResolver.FileType getZip() {
        return createZip();
    }

    /**
     * Create methods return the narrower FileCategory, and the getters pass them back directly as
     * FileTypeResolver.FileType. A subclass overriding one of these must still return a
     * FileCategory.
     */
    protected FileCategory createAudio() {
        return new FileCategory(FileTypeIds.audio);
    }

    protected FileCategory createExcel() {
        return new FileCategory(FileTypeIds.excel);
    }

    protected FileCategory createVideo() {
        return new FileCategory(FileTypeIds.video);
    }

    protected FileCategory createImage() {
        return new FileCategory(FileTypeIds.image);
    }

    protected FileCategory createPpt() {
        return new FileCategory(FileTypeIds.ppt);
    }

    protected FileCategory createDoc() {
        return new FileCategory(FileTypeIds.doc);
    }

    protected FileCategory createPdf() {
        return new FileCategory(FileTypeIds.pdf);
    }

    protected FileCategory createPowerPoint() {
        return new FileCategory(FileTypeIds.powerPoint);
    }

    protected FileCategory createText() {
        return new FileCategory(FileTypeIds.text);
    }

    protected FileCategory createHtml() {
        return new FileCategory(FileTypeIds.html);
    }

    protected FileCategory createZip() {
        return new FileCategory(FileTypeIds.zip);
    }

    protected FileCategory createBook() {
        return new FileCategory(FileTypeIds.book);
    }

    protected FileCategory createApk() {
        return new FileCategory(FileTypeIds.apk);
    }

    protected FileCategory createPassbook() {
        return new FileCategory(FileTypeIds.passbook);
    }

    /**
     * getDefault calls this when none of the category tests in getFileType passes, so this is the
     * fallback object for unrecognised names.
     */
    protected FileCategory createDefault() {
        return new FileCategory(FileTypeIds.defaultType);
    }
}
