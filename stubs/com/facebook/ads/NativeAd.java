package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the native ads SDK's native ad. No ad network is reachable from this machine, so an
 * ad never loads: a load reports an error to the listener at once, and nothing is ever shown.
 */
public class NativeAd implements Ad {

    private AdListener mListener;

    /**
     * Both arguments are ignored here.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /** Loads the ad. */
    public void a() {
        if (mListener != null) {
            mListener.onError(this, new AdError("No ad network on this machine"));
        }
    }

    /** Whether the ad has loaded. */
    public boolean b() {
        return false;
    }

    /** The call-to-action text; null until an ad loads. */
    public Text c() {
        return null;
    }

    /** The title; null until an ad loads. */
    public String d() {
        return null;
    }

    /** The body text; null until an ad loads. */
    public String e() {
        return null;
    }

    /** The image URL; null until an ad loads. */
    public String f() {
        return null;
    }

    /**
     * Does nothing here, unlike the SDK, which tracks impressions and clicks on the views.
     */
    public void registerViewForInteraction(View view) {
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    /** Releases the views registered for interaction. */
    public void g() {
    }

    public interface Text {
        String a();
    }
}
