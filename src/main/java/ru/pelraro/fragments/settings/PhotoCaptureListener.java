/*
 * Callbacks of a photo capture: GetPhotoFromCamera calls onPhotoPathCreated before the launch and
 * onPhotoError on failure.
 */
package ru.pelraro.fragments.settings;

/**
 * Told of a photo being taken: where it will be written, what went wrong, how far it got.
 */
public interface PhotoCaptureListener {

    void onPhotoPathCreated(String filePath);

    void onPhotoError(String message);

    void onPhotoProgress(String message, long attachSize);
}
