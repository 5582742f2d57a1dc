/*
 * Checks that ImageLoader decodes a local file URL into a drawable, then serves the very same
 * drawable after the file is deleted, still loads it once memory is cleared, and finds nothing
 * once the whole cache is cleared. The load helper waits for the loader's background work by
 * sleeping and draining the main looper, where the callback is expected to run.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static class Callback extends BitmapLoadCallback {
        BitmapDrawable loaded;

        Callback(ImageView view) {
            super(view);
        }

        @Override
        public void onBitmapLoaded(BitmapDrawable drawable) {
            loaded = drawable;
        }
    }

    private Callback load(ImageLoader loader, String url) throws InterruptedException {
        Callback callback = new Callback(new ImageView(mContext));
        loader.loadImage(mContext, callback, url, 0);
        // Polls up to 100 times at 20 ms, about 2 s, then returns the callback even if nothing
        // arrived; the last assertion relies on that.
        for (int i = 0; i < 100 && callback.loaded == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return callback;
    }

    @Test
    public void aLoadedImageComesFromTheCacheUntilItIsCleared() throws Exception {
        File image = new File(mContext.getFilesDir(), "icon.png");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        String url = image.toURI().toString();
        ImageLoader loader = new ImageLoader(mContext);
        loader.setCacheParams(new ImageCache.CacheParams(mContext, "images"));

        BitmapDrawable first = load(loader, url).loaded;
        assertNotNull(first);
        image.delete();
        assertSame(first, load(loader, url).loaded);
        loader.getCache().clearMemory();
        // The file is gone and memory is cleared, so this load can only come from the copy kept
        // under "images".
        assertNotNull(load(loader, url).loaded);

        loader.clearCache();
        assertNull(load(loader, url).loaded);
    }
}
