/*
 * Attachment entry for a file on the device. Its bytes are read by turning the stored URI string
 * into a java.net.URI and opening that as a File. It offers thumbnails for image and video
 * extensions. Identity rests on the URI alone, replacing the base class's name-and-size equality.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import ru.pelraro.filemanager.models.FileTypeResolver;
import ru.pelraro.util.FileTypeUtils;

public class MailAttacheEntryLocalFile extends MailAttacheEntry {
    private static final long serialVersionUID = 1041914181381369740L;

    public MailAttacheEntryLocalFile(long size, String fullName, String filePath) {
        // Keeps the file path in the base class, but reading uses mUri, which has to be set
        // through setData first.
        super(size, fullName, filePath);
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public void handleSetData() {
        // do nothing
    }

    @Override
    public boolean hasThumbnail(Context context) {
        // The extension is lowercased before the type checks, so "IMG.JPG" is treated like
        // "img.jpg".
        String fileExtention = FileTypeUtils.getFileExtension(getFullName()).toLowerCase();
        return  FileTypeResolver.isImageFile(fileExtention) || FileTypeResolver.isVideoFile(fileExtention);
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) {
        InputStream stream = null;
        File file;
        try {
            // The File(URI) constructor needs an absolute file: URI. A bad URI syntax or a missing
            // file is printed and null is returned, so callers must handle a null stream.
            file = new File(new URI(this.mUri.toString()));
            stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return stream;
    }

    @Override
    public String getType() {
        return TYPE_ATTACH;
    }

    @Override
    public boolean equals(Object o) {
        // Compares URIs only, matching the hashCode below.
        return o instanceof MailAttacheEntryLocalFile
                && mUri.equals(((MailAttacheEntryLocalFile)o).mUri);
    }

    @Override
    public int hashCode() {
        return mUri != null ? mUri.hashCode() : 0;
    }
}
