/*
 * Issues one GET to the URL given at construction and returns the status code with the body as
 * UTF-8 text. Each execute opens and disconnects its own connection, so the same Request can run
 * again.
 */
package ru.pelraro.adman.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET to the promo server. Only a 200 reply has its body read.
 */
public abstract class Request {

    /**
     * 15 seconds, applied to both connecting and reading.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String url;

    protected Request(String url) {
        this.url = url;
    }

    public Result execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The timeouts must be set before this call, which is where the connection is made. A
            // timeout reaches the caller as an IOException.
            int code = connection.getResponseCode();
            // Any code other than 200, including 204, leaves the body null.
            String body = code == HttpURLConnection.HTTP_OK ? read(connection.getInputStream()) : null;
            return new Result(code, body);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream. The bytes gather in memory, so the whole
            // reply is held at once.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding only after all bytes are in keeps a multibyte character that was split
            // across two reads intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static class Result {
        private final int code;
        private final String body;

        Result(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        public String getBody() {
            return body;
        }
    }
}
