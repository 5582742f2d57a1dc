package com.facebook.ads;

/**
 * Stand-in for the native ads SDK's error: why an ad did not load.
 */
public class AdError {

    private final String mMessage;

    AdError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
