/*
 * Combines the address building of AttachUriBuilder with name, size, type and thumbnail queries,
 * and is Serializable so attachments can be passed between screens.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.Serializable;

/**
 * What the lists and the attachment gallery show of any attachment, received or to be sent.
 */
public interface AttachInformation extends AttachUriBuilder, Serializable {

    String getFullName();

    long getFileSizeInBytes();

    /**
     * The MIME type, or null when it is not known.
     */
    String getContentType();

    /**
     * The implementations shown answer from the content type alone, returning true only for image
     * types.
     */
    boolean hasThumbnail(Context context);
}
