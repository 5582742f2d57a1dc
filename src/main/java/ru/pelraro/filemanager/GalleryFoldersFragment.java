/*
 * A holder class with a private constructor, so it is never instantiated. Its MediaFolderData
 * travels in bundles as a Parcelable.
 */
package ru.pelraro.filemanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The gallery's folders. The gallery shows all media as one folder, so only the folder's data is
 * here.
 */
public final class GalleryFoldersFragment {

	private GalleryFoldersFragment() {
	}

	/**
	 * A folder of the gallery: its title and the media-store buckets it gathers.
	 */
	public static class MediaFolderData implements Parcelable {

		public static final Creator<MediaFolderData> CREATOR = new Creator<MediaFolderData>() {
			@Override
			@SuppressWarnings("unchecked")
			public MediaFolderData createFromParcel(Parcel in) {
				// Reads in the order writeToParcel writes: the name first, then the id list as a
				// Serializable.
				return new MediaFolderData(in.readString(), (ArrayList<Long>) in.readSerializable());
			}

			@Override
			public MediaFolderData[] newArray(int size) {
				return new MediaFolderData[size];
			}
		};

		public final String name;
		public final ArrayList<Long> bucketIds;

		public MediaFolderData(String name, ArrayList<Long> bucketIds) {
			this.name = name;
			// The caller's list is kept by reference, not copied.
			this.bucketIds = bucketIds;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			// The ArrayList is written whole as a Serializable, matching the cast in
			// createFromParcel.
			dest.writeSerializable(bucketIds);
		}
	}
}
