/*
 * buildBaseUri returns a builder, while the two append methods return nothing, so they can act
 * only on the builder they are handed. The user agent is kept apart from the URI.
 */
package ru.pelraro;

import android.net.Uri;

/**
 * Where a server command goes: the base URI of its host, the user agent, the parameters every
 * request carries and the request signature.
 */
public interface HostProvider {

    Uri.Builder buildBaseUri();

    String getUserAgent();

    void appendParams(Uri.Builder uri);

    void appendSignature(Uri.Builder uri, Signature signature);

    /**
     * The signature a request carries, computed over its parameters.
     */
    interface Signature {
        String getSignature();
    }
}
