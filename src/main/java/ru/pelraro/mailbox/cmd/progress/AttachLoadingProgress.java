/*
 * An outer holder for progress types. Only Status is defined, an immutable snapshot naming a file
 * and how many of its bytes are loaded.
 */
package ru.pelraro.mailbox.cmd.progress;

/**
 * What is reported while attachments are read for sending.
 */
public class AttachLoadingProgress {

    /**
     * The attachment being read and the bytes read so far.
     */
    public static class Status {
        private final String mFileName;
        /**
         * A running byte count, not a fraction; no total is carried with it.
         */
        private final long mLoadedBytes;

        public Status(String fileName, long loadedBytes) {
            mFileName = fileName;
            mLoadedBytes = loadedBytes;
        }

        public String getFileName() {
            return mFileName;
        }

        public long getLoadedBytes() {
            return mLoadedBytes;
        }
    }
}
