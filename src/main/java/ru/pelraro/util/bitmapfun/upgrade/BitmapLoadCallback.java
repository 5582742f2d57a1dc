/*
 * Ties one image request to its view; ImageLoader reads the view to remember the request and calls
 * onBitmapLoaded on the main thread.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Gets a bitmap the image loader has loaded for a view; by default it shows it in the view. The
 * view is held weakly, and a load for a view that has since asked for another image is dropped.
 */
public class BitmapLoadCallback {

    private final WeakReference<ImageView> mView;

    public BitmapLoadCallback(ImageView view) {
        mView = new WeakReference<ImageView>(view);
    }

    /**
     * Null once the view is gone; ImageLoader then records no request for it.
     */
    ImageView getView() {
        return mView.get();
    }

    public void onBitmapLoaded(BitmapDrawable drawable) {
        ImageView view = mView.get();
        if (view != null) {
            view.setImageDrawable(drawable);
        }
    }
}
