/*
 * An immutable value for a media-store row whose equality ignores path and date.
 */
package ru.pelraro.filemanager.models;

/**
 * One image or video row of the media store. Two infos are equal when they name the same row of
 * the same table, so a selection survives the list being rebuilt from new cursors.
 */
public class MediaObjectInfo {

    public final long id;
    public final String path;
    public final long date;
    public final boolean isVideo;

    public MediaObjectInfo(long id, String path, long date, boolean isVideo) {
        this.id = id;
        this.path = path;
        this.date = date;
        this.isVideo = isVideo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaObjectInfo)) {
            return false;
        }
        MediaObjectInfo other = (MediaObjectInfo) o;
        // An image and a video can share an id because they come from different tables, so isVideo
        // is part of equality.
        return id == other.id && isVideo == other.isVideo;
    }

    @Override
    public int hashCode() {
        // Folds the long id into an int the way Long.hashCode does and adds the flag, so equal
        // infos always hash the same.
        return 31 * (int) (id ^ (id >>> 32)) + (isVideo ? 1 : 0);
    }
}
