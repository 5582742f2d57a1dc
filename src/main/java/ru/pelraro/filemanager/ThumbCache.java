/*
 * Sizes each entry by its bitmap in KB, so the limit passed to the constructor is in KB too.
 */
package ru.pelraro.filemanager;

import android.graphics.Bitmap;
import android.util.LruCache;

import ru.pelraro.filemanager.media.BitmapThumbDrawable;

/**
 * The gallery's thumbnails by media id, the least recently used dropped first, sized in KB. An
 * entry without a bitmap marks media that has no thumbnail.
 */
public class ThumbCache extends LruCache<Long, BitmapThumbDrawable> {

	public ThumbCache(int maxSizeKb) {
		super(maxSizeKb);
	}

	@Override
	protected int sizeOf(Long id, BitmapThumbDrawable thumb) {
		Bitmap bitmap = thumb.getBitmap();
		// Every entry counts at least 1, so a missing or tiny bitmap still uses room; a 96x96 ARGB
		// bitmap has 36864 bytes, which gives 36.
		return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
	}
}
