/*
 * Throws away everything written to it and only adds up the number of bytes, which getBytesWritten
 * returns.
 */
package ru.pelraro.mailbox.cmd;

import java.io.IOException;
import java.io.OutputStream;

public class ByteCountingOutputStream extends OutputStream {

    private long bytesWritten;

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Only count is added; the buffer and offset are never read.
        bytesWritten += count;
    }

    @Override
    public void write(int oneByte) throws IOException {
        bytesWritten++;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }
}
