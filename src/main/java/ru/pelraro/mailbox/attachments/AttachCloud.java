/*
 * Stores a cloud-shared file in its own table with a generated row id, and builds its address by
 * adding the stored path to the base. Type and thumbnail answers reuse Attach's name-based lookup,
 * so names are treated the same for every attachment kind.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.UnsupportedEncodingException;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * A file a message shares from the cloud: its public path is put after the cloud host's "public"
 * path.
 */
@DatabaseTable(tableName = AttachCloud.TABLE_NAME)
public class AttachCloud implements AttachInformation {

    private static final long serialVersionUID = -3350473190806406497L;

    public static final String TABLE_NAME = "attach_cloud";

    /**
     * Generated on insert; the stored path, not this key, locates the file.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int mRowId;
    @DatabaseField(columnName = "content", foreign = true)
    private transient MailMessageContent mContent;
    @DatabaseField(columnName = "name")
    private String mName;
    @DatabaseField(columnName = "size")
    private long mSize;
    @DatabaseField(columnName = "path")
    private String mPath;

    AttachCloud() {
    }

    public AttachCloud(MailMessageContent content, String name, long size, String path) {
        mContent = content;
        mName = name;
        mSize = size;
        mPath = path;
    }

    public static AttachInformation createSimpleAttach(AttachCloud attach) {
        // Only name, size and path go into the copy; the row key and the message link stay unset.
        return new AttachCloud(null, attach.mName, attach.mSize, attach.mPath);
    }

    @Override
    public String getFullName() {
        return mName;
    }

    @Override
    public long getFileSizeInBytes() {
        return mSize;
    }

    @Override
    public String getContentType() {
        return Attach.getContentType(mName);
    }

    @Override
    public boolean hasThumbnail(Context context) {
        String type = getContentType();
        return type != null && type.startsWith("image");
    }

    @Override
    public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
        // appendEncodedPath adds the path without escaping it, so the stored path must already be
        // encoded; "a%20b/c" goes in exactly as written.
        return builder.appendEncodedPath(mPath).build();
    }
}
