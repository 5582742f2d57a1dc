/*
 * Starts the camera app to take a photo into a new JPEG under the app's pictures directory, which
 * it shares as a FileProvider URI with write permission granted. Every failure before the launch
 * goes to the listener's onPhotoError and nothing is started. On success the listener gets the
 * absolute path first and the capture starts after, so the caller knows the path before any result
 * arrives.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.my.mail.R;

import java.io.File;

/**
 * Asks the camera app for a photo written to a new file of the app's own; the fragment gets the
 * result under request code 11. The front camera is asked for only when it is the only one.
 */
public class GetPhotoFromCamera {

    /**
     * When set, the facing extra is added if AccountAvatarAndNameFragment.hasCamera returns false.
     */
    private final boolean hasFrontCamera;

    public GetPhotoFromCamera(boolean hasFrontCamera) {
        this.hasFrontCamera = hasFrontCamera;
    }

    public void takePhoto(Fragment fragment, PhotoCaptureListener listener) {
        // The fragment must be attached, since a detached fragment has no activity here.
        Context context = fragment.getActivity();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        // This also fails when the path exists as a plain file: it is not a directory, and mkdirs
        // returns false.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            listener.onPhotoError(context.getString(R.string.take_photo_error));
            return;
        }
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // The authority must name a FileProvider whose paths cover dir, or getUriForFile throws
        // IllegalArgumentException.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".files", file))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (hasFrontCamera && !AccountAvatarAndNameFragment.hasCamera(context)) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        // If no app handles the intent, startActivityForResult would throw
        // ActivityNotFoundException, so this reports an error instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            listener.onPhotoError(context.getString(R.string.take_photo_error));
            return;
        }
        listener.onPhotoPathCreated(file.getAbsolutePath());
        fragment.startActivityForResult(intent, 11);
    }
}
