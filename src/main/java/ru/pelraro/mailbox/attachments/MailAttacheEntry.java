/*
 * Abstract attachment entry that holds a size, a display name, an optional file path, an id and a
 * URI string. Subclasses decide whether the entry is local, how its bytes are opened and what
 * happens when a URI is set. setData stores the URI before calling the subclass hook
 * handleSetData, so the hook already sees the new value. The content type comes from the display
 * name's extension through Android's MimeTypeMap, and buildUri ignores its builder and parses the
 * stored URI. Equality and hashing in this base class use only the display name and the size.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public abstract class MailAttacheEntry implements Serializable, AttachInformation {
    private static final long serialVersionUID = 7882702261890390597L;
    public static final String TYPE_CLOUD = "cloud";
    public static final String TYPE_ATTACH = "attach";
    public static final String TYPE_FORWARD = "forward";

    protected long mSize;
    protected String mDisplayName;
    protected String mFilePath;
    private String mId;

    protected String mUri;

    public MailAttacheEntry(long size, String fullName){
        mSize = size;
        mDisplayName = fullName;
    }

    public MailAttacheEntry(long size, String fullName, String filePath){
        mSize = size;
        mDisplayName = fullName;
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit size into an int by XORing its high and low halves, then mixes in the
        // name's hash. It uses the same two fields as equals, so equal entries hash alike.
        int result = (int) (mSize ^ (mSize >>> 32));
        result = 31 * result + (mDisplayName != null ? mDisplayName.hashCode() : 0);
        return result;
    }

    /**
     * Set uri for file to be attached
     */
    public void setData(String uri) {
        // The URI is assigned before the hook runs, so handleSetData can read the new value
        // through mUri or getUri.
        mUri = uri;
        handleSetData();
    }

    public abstract boolean isLocal();
    public abstract void handleSetData();

    @Override
    public long getFileSizeInBytes() {
        return mSize;
    }

    public abstract String getType();

    @Override
    public String getContentType() {
        String extension = null;
        // Requiring index > 0 means a name that only starts with a dot has no extension. For
        // example, ".profile" yields null, while "photo.jpg" yields "jpg". The method returns null
        // when there is no extension or MimeTypeMap knows no type for it.
        int index = mDisplayName.lastIndexOf('.');
        if (index > 0) {
            extension = mDisplayName.substring(index+1);
        }

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String contentType = null;
        if (!TextUtils.isEmpty(extension)) {
            contentType = mime.getMimeTypeFromExtension(extension);
        }

        return contentType;
    }

    @Override
    public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
        // The builder argument plays no part in the result, which is just the stored URI string
        // parsed.
        return Uri.parse(mUri);
    }

    public abstract InputStream getInputStreamBlocking(Context context) throws IOException;

    @Override
    public String getFullName() {
        return mDisplayName;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MailAttacheEntry)) {
            return false;
        }

        MailAttacheEntry entry = (MailAttacheEntry) o;
        // An entry without a display name never compares equal to another entry.
        if (mDisplayName == null || entry.mDisplayName == null) {
            return false;
        }

        return mDisplayName.equals(entry.mDisplayName) && mSize == entry.mSize;
    }

    public String getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        return "LetterAttacheEntry [mSize=" + mSize + ", mDisplayName=" + mDisplayName + ", mUri=" + mUri + "]";
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }
}
