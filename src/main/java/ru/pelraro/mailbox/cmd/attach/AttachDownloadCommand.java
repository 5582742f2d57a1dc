/*
 * Runs after the download request has written the part file of params.mCacheFile. It renames the
 * part file onto the cache file, then copies the cache file to the requested path when the two
 * differ. Only IOException is caught; it is logged and returned in the result.
 */
package ru.pelraro.mailbox.cmd.attach;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.util.log.Log;

/**
 * Puts a downloaded attachment in place once its request succeeded: the part file the request
 * wrote becomes the prefetch file, and a copy of it goes to the file asked for. The result is a
 * FilterResponse with that file, or an AuthResult with the failure.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "AttachDownloadCommand")
public class AttachDownloadCommand extends MailCommand<AttachDownloadCommand.AttachDownloadParams, CommandResult<?>> {

    private static final Log LOG = Log.getLog(AttachDownloadCommand.class);

    public AttachDownloadCommand(AttachDownloadParams params) {
        super(params);
    }

    /**
     * Where the request for the attachment cached in cacheFile writes while it loads.
     */
    public static File getPartFile(File cacheFile) {
        // The name is the cache path plus ".part", so "a/b.bin" becomes "a/b.bin.part"; the
        // request and this command must agree on it.
        return new File(cacheFile.getPath() + ".part");
    }

    @Override
    protected CommandResult<?> onExecute() {
        AttachDownloadParams params = getParams();
        File target = new File(params.mFilepath);
        try {
            // renameTo returns false when the part file is missing or cannot be moved, and that is
            // taken as no finished download.
            if (!getPartFile(params.mCacheFile).renameTo(params.mCacheFile)) {
                throw new IOException("no download of " + params.mName);
            }
            // When the requested path is the cache file itself, no copy is made and the result
            // names the cache file.
            if (!target.equals(params.mCacheFile)) {
                // Creates missing parent folders. Its result is not checked, so a failure shows up
                // as an IOException from the copy.
                target.getParentFile().mkdirs();
                copy(params.mCacheFile, target);
            }
            return new CommandResult.FilterResponse<>(target);
        } catch (IOException e) {
            LOG.info("cannot save " + params.mName, e);
            return new CommandResult.AuthResult<>(e);
        }
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which stops the loop; each chunk is at
                // most 8192 bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close the output before the input, and they close the
                // input even if opening the output throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static class AttachDownloadParams {
        private final String mName;
        private final String mFilepath;
        private final File mCacheFile;

        public AttachDownloadParams(String name, String filepath, File cacheFile) {
            mName = name;
            mFilepath = filepath;
            mCacheFile = cacheFile;
        }
    }
}
