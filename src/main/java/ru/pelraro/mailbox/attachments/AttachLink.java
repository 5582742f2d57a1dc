/*
 * Stores a large-file link in its own table, with a generated row id, name, size, file id and full
 * address. Unlike the other kinds it ignores the base address and parses its stored url, so the
 * request goes wherever the link points. Type and thumbnail come from Attach's name-based lookup.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * A large file sent as a download link. The file id is known only once the link group has been
 * loaded (see MailMessageContent.getAttachLinkGroupId()).
 */
@DatabaseTable(tableName = AttachLink.TABLE_NAME)
public class AttachLink implements AttachInformation {

    private static final long serialVersionUID = 1979215329741460917L;

    public static final String TABLE_NAME = "attach_link";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mRowId;
    @DatabaseField(columnName = "content", foreign = true)
    private transient MailMessageContent mContent;
    @DatabaseField(columnName = "name")
    private String mName;
    @DatabaseField(columnName = "size")
    private long mSize;
    @DatabaseField(columnName = "file_id")
    private String mFileId;
    @DatabaseField(columnName = "url")
    private String mUrl;

    AttachLink() {
    }

    public AttachLink(MailMessageContent content, String name, long size, String fileId, String url) {
        mContent = content;
        mName = name;
        mSize = size;
        mFileId = fileId;
        mUrl = url;
    }

    public static AttachInformation createSimpleAttach(AttachLink attach) {
        // Copies name, size, file id and url; the row key and the message link stay unset.
        return new AttachLink(null, attach.mName, attach.mSize, attach.mFileId, attach.mUrl);
    }

    public String getFileId() {
        return mFileId;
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
        // True only when the name's extension maps to an image type.
        return type != null && type.startsWith("image");
    }

    /**
     * The link is a whole address, so the base is not used.
     */
    @Override
    public Uri buildUri(Uri.Builder builder) {
        return Uri.parse(mUrl);
    }
}
