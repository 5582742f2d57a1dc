/*
 * Re-exports the string id of the default bucket name from R.
 */
package ru.filemanager.res;

import ru.app.R;

public final class StringIds {

    public static final int defaultBucketName = R.string.default_bucket_name;

    private StringIds() {
    }
}
