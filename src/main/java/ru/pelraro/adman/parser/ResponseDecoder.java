/*
 * Turns the Base64 body into JSON text. Malformed Base64 is rethrown as an IOException, so callers
 * handle it along with network failures.
 */
package ru.pelraro.adman.parser;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The promo server sends the sections JSON Base64-encoded in UTF-8.
 */
public class ResponseDecoder {

    public static String decode(String body) throws IOException {
        try {
            return new String(Base64.decode(body, Base64.DEFAULT), "UTF-8");
        } catch (IllegalArgumentException e) {
            throw new IOException("response is not Base64", e);
        }
    }
}
