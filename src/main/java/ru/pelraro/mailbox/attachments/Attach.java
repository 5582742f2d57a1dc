/*
 * Maps one received attachment to a database row keyed by the server's id, and answers the gallery
 * from its name and size. The content type comes from the name's extension, lower-cased, through
 * FileTypeResolver; the other attachment kinds reuse this lookup. Its request address adds the id
 * as a query parameter to the base it is given.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;
import android.text.format.Formatter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.filemanager.models.FileTypeResolver;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.FileTypeUtils;

/**
 * A file attached to a received message, stored with the message body.
 */
@DatabaseTable(tableName = Attach.TABLE_NAME)
public class Attach implements AttachInformation {

    private static final long serialVersionUID = 6218334046528302301L;

    public static final String TABLE_NAME = "attach";

    /**
     * The given id is the primary key, so it must be unique among stored attaches.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String mId;
    @DatabaseField(columnName = "content", foreign = true)
    private transient MailMessageContent mContent;
    @DatabaseField(columnName = "name")
    private String mName;
    @DatabaseField(columnName = "size")
    private long mSize;

    Attach() {
    }

    public Attach(MailMessageContent content, String id, String name, long size) {
        mContent = content;
        mId = id;
        mName = name;
        mSize = size;
    }

    /**
     * A copy without the link to the stored message, for handing to another screen.
     */
    public static AttachInformation createSimpleAttach(Attach attach) {
        return new Attach(null, attach.mId, attach.mName, attach.mSize);
    }

    public static String getFormattedSize(long bytes, Context context) {
        // Formatter picks the unit and the locale's number format.
        return Formatter.formatFileSize(context, bytes);
    }

    /**
     * The type known for the name's extension, or null.
     */
    static String getContentType(String name) {
        // For "Photo.JPG" the extension is lower-cased to "jpg" before the lookup; a null name
        // returns null without a lookup.
        return name == null ? null : FileTypeResolver.getMimeType(FileTypeUtils.getFileExtension(name).toLowerCase());
    }

    public String getId() {
        return mId;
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
        return getContentType(mName);
    }

    @Override
    public boolean hasThumbnail(Context context) {
        String type = getContentType(mName);
        // Only types starting with "image" get a thumbnail; an unknown type gets none.
        return type != null && type.startsWith("image");
    }

    @Override
    public Uri buildUri(Uri.Builder builder) {
        // With id "5", a base path ending in "/get" becomes "/get?id=5"; the builder encodes the
        // value.
        return builder.appendQueryParameter("id", mId).build();
    }
}
