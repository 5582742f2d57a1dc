/*
 * Resolves a request by key: first the memory cache, then a file named by the MD5 of the URL in
 * the cache folder, then a download, decoding at a reduced size and adding the result to memory
 * under the key. Background work goes through the pool AsyncTask, and mRequested remembers each
 * view's latest key so that a late result for an older request is dropped. setCacheParams must run
 * before any load, since every path uses mCache.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;

import ru.pelraro.deviceinfo.util.Hasher;
import ru.pelraro.util.log.Log;

/**
 * Loads images by URL into views and callbacks, through the memory cache and the downloaded
 * files. Images are kept under their URL, avatars under the contact's email, so an avatar once
 * loaded is shown wherever that email appears; until then a view shows the default image. Calls
 * other than load() come from the main thread.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "ImageLoader")
public class ImageLoader {

    private static final Log LOG = Log.getLog(ImageLoader.class);
    private static final int TIMEOUT_MS = 15000;

    private final Context mContext;
    /**
     * Weak keys let collected views drop out; written in loadAsync and read in onPostExecute.
     */
    private final Map<ImageView, String> mRequested = new WeakHashMap<ImageView, String>();
    private ImageCache mCache;
    private int mDefaultImage;

    public ImageLoader(Context context) {
        mContext = context;
    }

    public void setCacheParams(ImageCache.CacheParams cacheParams) {
        mCache = new ImageCache(cacheParams);
    }

    public void setDefaultImage(int resId) {
        mDefaultImage = resId;
    }

    public ImageCache getCache() {
        return mCache;
    }

    public void clearCache() {
        mCache.clearMemory();
        mCache.clearDisk();
    }

    /**
     * The email's avatar, loaded from url on this thread if it is not in memory; null if there is
     * none.
     */
    public BitmapDrawable load(String email, String name, int size, Context context, String url) {
        // The memory key is the email, while the file name comes from the URL, so two emails with
        // the same URL share one file.
        BitmapDrawable avatar = mCache.getBitmapFromMemCache(email);
        if (avatar == null && url != null) {
            avatar = fetch(email, url, size);
        }
        return avatar;
    }

    public void loadAvatar(ImageView view, String email, String name, int size, Context context) {
        // With no URL, only an avatar already in memory is shown; nothing is downloaded.
        requestAvatar(view, email, name, size, context, null);
    }

    public void requestAvatar(ImageView view, String email, String name, int size, Context context, String url) {
        // Shows the default image only when nothing is cached, so a cached avatar is set at once
        // without the default appearing first.
        if (mCache.getBitmapFromMemCache(email) == null && mDefaultImage != 0) {
            view.setImageResource(mDefaultImage);
        }
        loadAsync(email, url, size, new BitmapLoadCallback(view));
    }

    public void loadImage(Context context, BitmapLoadCallback callback, String url, int size) {
        if (url != null && url.length() > 0) {
            loadAsync(url, url, size, callback);
        }
    }

    private void loadAsync(final String key, final String url, final int size, final BitmapLoadCallback callback) {
        final ImageView view = callback.getView();
        if (view != null) {
            // Recorded before the cache lookup, so a task still running for the view's earlier key
            // will find a different key and be dropped.
            mRequested.put(view, key);
        }
        BitmapDrawable cached = mCache.getBitmapFromMemCache(key);
        if (cached != null) {
            callback.onBitmapLoaded(cached);
        } else if (url != null) {
            new AsyncTask<BitmapDrawable>() {
                @Override
                protected BitmapDrawable doInBackground() {
                    return fetch(key, url, size);
                }

                @Override
                protected void onPostExecute(BitmapDrawable drawable) {
                    // A request made without a live view always gets its result; otherwise, e.g.,
                    // a recycled row now showing another email ignores this avatar.
                    if (drawable != null && (view == null || key.equals(mRequested.get(view)))) {
                        callback.onBitmapLoaded(drawable);
                    }
                }
            }.execute();
        }
    }

    private BitmapDrawable fetch(String key, String url, int size) {
        try {
            // Requests for one URL reuse the same file, and a file left from an earlier run skips
            // the download.
            File file = mCache.getDiskFile(Hasher.md5(url));
            if (!file.exists()) {
                download(url, file);
            }
            Bitmap bitmap = decode(file, size);
            if (bitmap == null) {
                // A file that cannot be decoded is removed, so the next request downloads it
                // again.
                file.delete();
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
            mCache.addBitmapToMemCache(key, drawable);
            return drawable;
        } catch (IOException | NoSuchAlgorithmException e) {
            LOG.info("cannot load " + url, e);
            return null;
        }
    }

    private static void download(String url, File file) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        InputStream in = connection.getInputStream();
        // This download's own file: another thread may be fetching the same url.
        File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            in.close();
            out.close();
        }
        // Only a complete download is renamed to the final name, so a download that fails leaves
        // no file under that name.
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot store " + file);
        }
    }

    /**
     * Decodes at the largest power-of-two reduction that keeps both sides at least size pixels;
     * size 0 decodes in full.
     */
    private static Bitmap decode(File file, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // If the file cannot be read, outWidth and outHeight are -1 and the loop below leaves
        // inSampleSize at 1.
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // E.g. 1000x800 at size 100: 2 gives 500x400, 4 gives 250x200 and 8 gives 125x100; 16
        // would give 62 wide, so it stops at 8.
        while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size
                && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
