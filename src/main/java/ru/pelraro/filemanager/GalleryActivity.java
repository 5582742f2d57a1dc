/*
 * On a fresh start only, onCreate scans the image and video tables for the distinct bucket ids of
 * media outside the excluded paths. It then shows one grid fragment over all of those buckets.
 * Thumbnails in that grid share the ThumbCache owned here, so the cache lives as long as the
 * activity.
 */
package ru.pelraro.filemanager;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import java.util.ArrayList;

import ru.app.R;
import ru.pelraro.filemanager.models.MediaCursor;
import ru.pelraro.filemanager.models.MediaObjectInfo;
import ru.pelraro.util.log.Log;

/**
 * Shows the device's images and videos in one grid, newest first, and keeps those picked. Media in
 * the apps' own folders is left out.
 */
@Log.LogConfig(logLevel = Log.Level.V, logTag = "GalleryActivity")
public abstract class GalleryActivity extends BaseBrowser<MediaObjectInfo> {

	private static final Log LOG = Log.getLog(GalleryActivity.class);

	/**
	 * One eighth of the heap limit in KB, matching ThumbCache's KB sizing; a 256 MB limit gives
	 * 262144 KB / 8 = 32768 KB.
	 */
	private final ThumbCache thumbCache = new ThumbCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			ArrayList<Long> bucketIds = new ArrayList<>();
			// Both tables feed one list, so a bucket that holds both images and videos appears
			// once.
			collectBuckets(Images.Media.EXTERNAL_CONTENT_URI, bucketIds);
			collectBuckets(Video.Media.EXTERNAL_CONTENT_URI, bucketIds);
			// The grid asks for its buckets by id, so without media it is not shown.
			if (!bucketIds.isEmpty()) {
				GalleryBrowserMediaFragment fragment = new GalleryBrowserMediaFragment();
				fragment.setFolder(new GalleryFoldersFragment.MediaFolderData(getString(R.string.gallery_title), bucketIds));
				getSupportFragmentManager().beginTransaction().add(R.id.browser_content, fragment).commit();
			}
		}
	}

	private void collectBuckets(Uri uri, ArrayList<Long> bucketIds) {
		Cursor cursor = getContentResolver().query(uri,
				new String[]{Images.Media.BUCKET_ID, Images.Media.DATA, Images.Media.DATE_MODIFIED}, null, null, null);
		// query returns null when the provider cannot be reached, and then that table adds
		// nothing.
		if (cursor == null) {
			return;
		}
		MediaCursor data = new MediaCursor(this, cursor);
		if (data.rewind()) {
			do {
				// Rows without a file path or inside an app folder are skipped, and each bucket id
				// is added only once.
				if (data.hasData() && !data.isInExcludedPath() && !bucketIds.contains(data.getBucketId())) {
					bucketIds.add(data.getBucketId());
				}
			} while (data.advance());
		}
		data.close();
	}

	public ThumbCache getThumbCache() {
		return thumbCache;
	}

	/**
	 * Without multiple selection a pick replaces the one before, and there is nothing to select
	 * all of.
	 */
	public void setSelectionEnabled(boolean enabled) {
		setSelectAllAvailable(enabled);
	}
}
