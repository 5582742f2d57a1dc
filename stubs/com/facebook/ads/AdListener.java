package com.facebook.ads;

/**
 * Stand-in for the native ads SDK's listener.
 */
public interface AdListener {

    void onError(Ad ad, AdError error);

    /** The ad has loaded. */
    void a(Ad ad);

    /** The ad was clicked. */
    void b(Ad ad);
}
