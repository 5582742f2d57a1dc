/*
 * Builds the URL from Params' AttachUriBuilder, which is the attachment itself unless the copy
 * constructor gave another. It adds the session and, when present, a Referer header to the
 * connection. A custom ResponseProcessor sorts the HTTP codes: only 200 goes on to handleResponse.
 * onPostExecuteRequest copies the connection's stream into the part file in 8192-byte chunks,
 * passing the running total to the callback. It returns the byte count, or deletes the part file
 * on failure or cancel.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachUriBuilder;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.cmd.ProgressCallback;
import ru.pelraro.mailbox.cmd.attach.AttachDownloadCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Downloads one attachment of a message into the part file beside its prefetch file (see
 * AttachmentHelper and AttachDownloadCommand, which then puts it in place), reporting the bytes
 * loaded; its FilterResponse holds the size. The address is this path completed by the
 * attachment, or by the builder given in its place (a cloud file); a cloud file is asked for with
 * the referer of its public page. HTTP 404 gives a NotFoundResult, 403 an AccessDeniedResult, or
 * an ErrorResult when the folder is locked.
 */
@UrlPath(pathSegments = {"api", "v1", "messages", "attach"})
public class AttachRequestCommand extends MailboxServerCommand<AttachRequestCommand.Params, Long> {

    // May be null, and then no progress is reported.
    private final ProgressCallback<Progress> mCallback;

    public AttachRequestCommand(Context context, Params params, ProgressCallback<Progress> callback) {
        super(context, params);
        mCallback = callback;
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        try {
            // The builder already holds this class's path. A failed encoding is rethrown unchecked
            // as IllegalArgumentException.
            return getParams().mUriBuilder.buildUri(builder);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected void setUpSession(URLConnection connection) throws BadSessionException {
        super.setUpSession(connection);
        // Only set when a referer was given; the four-argument Params constructor passes null, so
        // no header is sent.
        if (getParams().mReferer != null) {
            connection.setRequestProperty("Referer", getParams().mReferer);
        }
    }

    /**
     * The body is the file itself, so it is streamed by onPostExecuteRequest, not read as text.
     */
    @Override
    ResponseProcessor getResponseProcessor(Response response, Authorization.Authenticator authenticator, Delegate delegate) {
        return new ResponseProcessor(response, delegate) {
            @Override
            CommandResult<?> process() {
                switch (getResponse().getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        return getDelegate().handleResponse(getResponse());
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        // Returned directly, without reading the body or calling the delegate.
                        return new CommandResult.NotFoundResult<>();
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        // Only a 403 body is read here. The exact text "folder" means a locked
                        // folder; any other text means the session must be renewed.
                        getResponse().readResponse();
                        return "folder".equals(getResponse().getResponseString())
                                ? getDelegate().onFolderAccessDenied() : getDelegate().onAuthorizationRequired();
                    default:
                        // Every other code, including 5xx and redirects, goes to the delegate's
                        // onError.
                        return getDelegate().onError(getResponse());
                }
            }
        };
    }

    @Override
    protected Long onPostExecuteRequest(Response response) throws PostExecuteException {
        Params params = getParams();
        // The path comes from the login, message id, folder id, file name and the attachment's
        // hashCode. The same attachment of the same message therefore maps to the same part file,
        // and FileOutputStream truncates it before a new download.
        File part = AttachDownloadCommand.getPartFile(AttachmentHelper.getAttachPrefetchedFile(mContext,
                getMailboxContext().getProfile().getLogin(), params.mMsgId, params.mFolderId,
                params.mAttach.getFullName(), params.mAttach.hashCode()));
        long loaded = 0;
        try {
            InputStream in = getConnection().getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each read, so it stops the copy within one chunk.
                // The loop otherwise ends when read returns -1 at the end of the stream.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    loaded += n;
                    if (mCallback != null) {
                        // Called after every chunk with the running total. If each read fills the
                        // buffer, a 20000-byte file reports 8192, 16384, then 20000.
                        mCallback.updateProgress(new Progress(loaded));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (isCancelled()) {
                // A cancelled download is turned into an IOException so that it takes the same
                // path as a failed one, and its partial file is deleted.
                throw new IOException("cancelled");
            }
            return loaded;
        } catch (IOException e) {
            // Removes the incomplete part file after a failure or cancel before the error goes on.
            part.delete();
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends MailboxContextHolder {
        private final AttachInformation mAttach;
        private final String mFolderId;
        private final String mMsgId;
        private final String mReferer;
        /**
         * The public four- and five-argument constructors pass the attachment itself, so
         * AttachInformation serves as its own AttachUriBuilder.
         */
        private final AttachUriBuilder mUriBuilder;

        public Params(MailboxContext mailboxContext, AttachInformation attach, String folderId, String msgId) {
            this(mailboxContext, attach, folderId, msgId, null, attach);
        }

        public Params(MailboxContext mailboxContext, AttachInformation attach, String folderId, String msgId, String referer) {
            this(mailboxContext, attach, folderId, msgId, referer, attach);
        }

        /**
         * The same attachment, fetched from the address uriBuilder completes.
         */
        public Params(Params params, AttachUriBuilder uriBuilder) {
            // Copies everything but the builder, so the referer and the part file path stay the
            // same.
            this(params.getMailboxContext(), params.mAttach, params.mFolderId, params.mMsgId, params.mReferer, uriBuilder);
        }

        private Params(MailboxContext mailboxContext, AttachInformation attach, String folderId, String msgId,
                String referer, AttachUriBuilder uriBuilder) {
            super(mailboxContext);
            mAttach = attach;
            mFolderId = folderId;
            mMsgId = msgId;
            mReferer = referer;
            mUriBuilder = uriBuilder;
        }

        public String getMsgId() {
            return mMsgId;
        }
    }

    /**
     * Bytes loaded so far.
     */
    public static class Progress {
        /**
         * The running total since the download began, not the size of the latest chunk.
         */
        private final long mLoadedBytes;

        public Progress(long loadedBytes) {
            mLoadedBytes = loadedBytes;
        }

        public long getLoadedBytes() {
            return mLoadedBytes;
        }
    }
}
