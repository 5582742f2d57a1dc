/*
 * Base for multipart uploads that report progress to registered listeners. Before sending,
 * writeEntity builds the entity once into a byte counter to get its exact length, then sets
 * Content-Length and fixed-length streaming. It then lets the parent write the entity through a
 * ProgressOutputStream, which counts bytes and calls reportProgress after each write. Subclasses
 * supply the file parts through addParts and turn raw byte counts into progress through
 * reportProgress. Cancellation is checked before measuring and again before each chunk is written.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.protocol.HTTP;

import ru.pelraro.HostProvider;
import ru.pelraro.mailbox.cmd.ByteCountingOutputStream;
import ru.pelraro.mailbox.cmd.ProgressCallback;
import ru.pelraro.mailbox.cmd.ProgressReporter;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "UploadFileCommand")
public abstract class UploadCommandBase<P extends MailboxContextHolder, T, V> extends ServerCommandAdapter<P, T> implements ProgressReporter<V> {
    private final static Log LOG = Log.getLog(UploadCommandBase.class);
    private OutputStream outputStream;
    /**
     * Copy-on-write, so a listener can be added while notifyProgress is iterating without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ProgressCallback<V>> listeners;
    /**
     * Measured length of the body from writeEntity, handed to ProgressOutputStream as the total
     * when getOutputStream wraps the connection stream.
     */
    private long contentLength;

    public UploadCommandBase(Context context, P params) {
        this(context, params, null);
    }

    public UploadCommandBase(Context context, P params, HostProvider callback) {
        super(context, params, callback);
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    protected void writeEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
        // If the command is already cancelled, nothing is measured, no headers are set and nothing
        // is written.
        if (!isCancelled()) {
            // the multipart body is written once to measure it, so it can be streamed with a fixed length
            ByteCountingOutputStream counter = new ByteCountingOutputStream();
            createEntity().writeTo(counter);
            contentLength = counter.getBytesWritten();
            connection.setRequestProperty(HTTP.CONTENT_LEN, String.valueOf(contentLength));
            // In fixed-length mode the connection streams the body instead of buffering all of it,
            // and the bytes later written must match the declared length.
            connection.setFixedLengthStreamingMode((int) contentLength);
            // The Content-Type, which carries the multipart boundary, is copied from the entity
            // that will actually be written.
            connection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
            super.writeEntity(connection, entity);
        }
    }

    @Override
    protected OutputStream getOutputStream(HttpURLConnection connection) throws IOException {

        return new ProgressOutputStream(super.getOutputStream(connection), contentLength);
    }

    @Override
    protected HttpEntity createEntity() throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // A fixed boundary makes each createEntity call with the same parts give the same bytes,
        // so the length measured from one build matches the entity that is written.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setBoundary("Ij5ae0ae0cH2KM7ei4Ef1ei4KM7ae0");
        builder.setCharset(Charset.defaultCharset());
        // Post params become text parts placed ahead of the parts the subclass adds.
        for (NameValuePair p : getPostParams()) {
            builder.addTextBody(p.getName(), p.getValue());
        }
        addParts(builder);
        return builder.build();
    }

    /**
     * Called after each write with the chunk size, the running total and the measured total; for
     * example, writes of 4096 and then 1000 bytes of a 5096-byte body give (4096, 4096, 5096) and
     * then (1000, 5096, 5096).
     */
    protected abstract void reportProgress(long bytes, long progress, long max);

    protected abstract void addParts(MultipartEntityBuilder builder) throws IOException;

    /**
     * Null entries in the listener list are skipped.
     */
    public void notifyProgress(V result) {
        for (ProgressCallback<V> callback : listeners) {
            if (callback != null) {
                callback.updateProgress(result);
            }
        }
    }

    @Override
    public void addProgressListener(ProgressCallback<V> callback) {
        listeners.add(callback);
    }

    @Override
    public List<ProgressCallback<V>> getProgressListeners() {
        return listeners;
    }

    private class ProgressOutputStream extends FilterOutputStream {
        private long totalLength;
        private long bytesWritten = 0;

        public ProgressOutputStream(OutputStream out, long totalLength) {
            super(out);
            this.totalLength = totalLength;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            // Checked before every chunk, so a cancellation takes effect between writes.
            abortIfCancelled();
            out.write(buffer, offset, count);
            bytesWritten += count;
            reportProgress(count, bytesWritten, totalLength);
        }

        @Override
        public void write(int oneByte) throws IOException {
            abortIfCancelled();
            out.write(oneByte);
            bytesWritten += 1;
            reportProgress(1, bytesWritten, totalLength);
        }

        /**
         * On cancel it disconnects the connection and closes the held outputStream if one is set,
         * ignoring any error from close.
         */
        private void abortIfCancelled() {
            if (isCancelled()) {
                getConnection().disconnect();
                if (outputStream != null) {
                    try {
                        outputStream.close();
                        outputStream = null;
                    } catch (IOException ignored) {
                        //ignore
                    }
                }
            }
        }
    }
}
