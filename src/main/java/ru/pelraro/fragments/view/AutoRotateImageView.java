/*
 * Keeps a rotation angle and rebuilds the image matrix whenever the angle or the drawable changes.
 * In matrix mode the image is drawn unscaled at its intrinsic size. It falls back to FIT_CENTER
 * only when there is no turn or no drawable.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows its image turned by a multiple of 90 degrees, such as a photo's EXIF orientation. The
 * image matrix turns the image about its top left corner and moves it back into view, so the
 * translation holds the turned image's right and bottom edges.
 */
public class AutoRotateImageView extends ImageView {

    private int rotationDegrees;

    public AutoRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public void setRotationDegrees(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (rotationDegrees == 0 || drawable == null) {
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        // Brings any int into 0..359, so -90 becomes 270 and 450 becomes 90.
        switch ((rotationDegrees % 360 + 360) % 360) {
            case 90:
                // For a 400x300 image, turning by 90 puts x in -300..0, and moving right by the
                // height of 300 brings it to 0..300.
                matrix.postTranslate(height, 0);
                break;
            case 180:
                matrix.postTranslate(width, height);
                break;
            case 270:
                matrix.postTranslate(0, width);
                break;
            // Other angles, such as 45, or 360 once normalised to 0, get no translation.
            default:
                break;
        }
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }
}
