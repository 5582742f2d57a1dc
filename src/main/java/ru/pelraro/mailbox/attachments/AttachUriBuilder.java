/*
 * Lets each attachment kind finish its own request address, whether by adding a query parameter,
 * appending a path, or replacing the base.
 */
package ru.pelraro.mailbox.attachments;

import android.net.Uri;

import java.io.UnsupportedEncodingException;

/**
 * Completes a request address for an attachment on top of the given base.
 */
public interface AttachUriBuilder {

    Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException;
}
