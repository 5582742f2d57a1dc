/*
 * Recomputes the image matrix whenever the drawable, the view size or the rotation changes, so
 * these three may arrive in any order.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a thumbnail turned upright by its rotation and scaled to fill the view, cropped around
 * its centre. Until a rotation is set the view keeps its scale type.
 */
public class CropCenterAndRotateImageView extends ImageView {

	private int rotation;

	public CropCenterAndRotateImageView(Context context) {
		super(context);
	}

	public CropCenterAndRotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Degrees clockwise, a multiple of 90.
	 */
	public void setImageRotation(int degrees) {
		rotation = degrees;
		// Switching to MATRIX is what lets updateMatrix act; under any other scale type it returns
		// early.
		setScaleType(ScaleType.MATRIX);
		updateMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	private void updateMatrix() {
		Drawable drawable = getDrawable();
		if (getScaleType() != ScaleType.MATRIX || drawable == null || drawable.getIntrinsicWidth() <= 0
				|| drawable.getIntrinsicHeight() <= 0) {
			// A drawable without an intrinsic size, such as a plain colour, cannot be fitted and
			// is left as it is.
			return;
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// At 90 or 270 degrees the drawable's width lies along the view's height, so the sides are
		// swapped when fitting.
		boolean turned = rotation % 180 != 0;
		// The larger ratio makes the image cover the view and crops the other side; a 200x100
		// image at 90 degrees in a 100x100 view gives max(100/100, 100/200) = 1.
		float scale = Math.max(getWidth() / (float) (turned ? height : width),
				getHeight() / (float) (turned ? width : height));
		Matrix matrix = new Matrix();
		// Moves the centre to the origin, rotates about it, scales, then moves it to the view's
		// centre; the post calls apply in this order.
		matrix.setTranslate(-width / 2f, -height / 2f);
		matrix.postRotate(rotation);
		matrix.postScale(scale, scale);
		matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(matrix);
	}
}
