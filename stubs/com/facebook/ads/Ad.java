package com.facebook.ads;

/**
 * Stand-in for the native ads SDK's ad type: what the listener callbacks name.
 */
public interface Ad {
}
