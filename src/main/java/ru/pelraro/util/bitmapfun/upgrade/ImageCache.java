/*
 * An LruCache of decoded drawables, budgeted in kilobytes, plus a folder under the app cache
 * directory for downloaded files; CacheParams sets both before the cache is built.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;

/**
 * Loaded bitmaps in memory, least recently used dropped first, and downloaded image files in the
 * app's cache folder.
 */
public class ImageCache {

    private final LruCache<String, BitmapDrawable> mMemoryCache;
    private final File mDiskDir;

    ImageCache(CacheParams params) {
        // Capacity and entry sizes are both in KB, e.g. a 200x200 ARGB_8888 bitmap takes 160000
        // bytes, counted as 156 KB.
        mMemoryCache = new LruCache<String, BitmapDrawable>(params.mMemoryCacheKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // At least 1, so even tiny bitmaps use up some of the budget.
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
        mDiskDir = params.mDiskDir;
    }

    /** Null for a null key (a mail with no address, such as a draft without recipients). */
    public BitmapDrawable getBitmapFromMemCache(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    void addBitmapToMemCache(String key, BitmapDrawable drawable) {
        mMemoryCache.put(key, drawable);
    }

    File getDiskFile(String name) {
        mDiskDir.mkdirs();
        return new File(mDiskDir, name);
    }

    public void clearMemory() {
        mMemoryCache.evictAll();
    }

    void clearDisk() {
        File[] files = mDiskDir.listFiles();
        // listFiles is null when the folder does not exist yet; only files directly inside are
        // removed.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    public static class CacheParams {
        private final File mDiskDir;
        private int mMemoryCacheKb = 5 * 1024;

        public CacheParams(Context context, String uniqueName) {
            mDiskDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * The memory cache gets this share of the app's maximum heap.
         */
        public void setMemoryCacheFraction(float fraction) {
            // E.g. 0.1 of a 64 MB heap (67108864 bytes) gives 6553.6, rounded to 6554 KB; the
            // value is read when the ImageCache is built, not later.
            mMemoryCacheKb = Math.round(fraction * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
