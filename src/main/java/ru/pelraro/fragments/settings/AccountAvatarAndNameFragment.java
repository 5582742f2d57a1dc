/*
 * Static checks of the camera features the device declares, answered by the package manager.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

/**
 * The account's picture and name; it tells which cameras the device has to take a picture with.
 */
public class AccountAvatarAndNameFragment extends Fragment {

    public static boolean hasCamera(Context context) {
        // FEATURE_CAMERA stands for the back-facing camera, so a device with only a front camera
        // answers false here.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasFrontCamera(Context context) {
        // The front-facing camera is checked on its own.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
}
