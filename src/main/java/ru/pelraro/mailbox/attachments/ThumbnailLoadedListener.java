/*
 * Bitmap-load callback that shows a finished thumbnail in an attachment row and resizes the row's
 * container to fit it. The row holder is held through a WeakReference; if the holder has already
 * been collected, the loaded bitmap is simply dropped. The minimum width, maximum width and fixed
 * height come from dimension resources at construction. The container width comes from the bitmap
 * size, or from the image matrix when the image is rotated. It is then scaled to the fixed height
 * and clamped between the two widths.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.my.mail.R;

import java.lang.ref.WeakReference;

import ru.pelraro.filemanager.media.BitmapThumbDrawable;
import ru.pelraro.fragments.adapter.AttachItemBinder.AttachItemHolder;
import ru.pelraro.fragments.view.AutoRotateImageView;
import ru.pelraro.util.bitmapfun.upgrade.BitmapLoadCallback;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "ThumbnailLoadedListener")
public class ThumbnailLoadedListener extends BitmapLoadCallback {

    private final static Log LOG = Log.getLog(ThumbnailLoadedListener.class);

    private final WeakReference<AttachItemHolder> mHolderRef;

    private final int mMinWidth;
    private final int mMaxWidth;
    private final int mHeight;

    public ThumbnailLoadedListener(Context context, AttachItemHolder holder) {
        super(holder.thumbnailView);
        // The three dimensions are read once here and reused for every width calculation.
        mMinWidth = context.getResources().getDimensionPixelOffset(R.dimen.attachment_min_width);
        mMaxWidth = context.getResources().getDimensionPixelOffset(R.dimen.attachment_max_width);
        mHeight = context.getResources().getDimensionPixelOffset(R.dimen.attachment_height);
        mHolderRef = new WeakReference<AttachItemHolder>(holder);
    }

    @Override
    public void onBitmapLoaded(BitmapDrawable drawable) {
        AttachItemHolder holder = mHolderRef.get();
        if (holder != null) {
            // The cast assumes the loader delivers a BitmapThumbDrawable. The rotation is applied
            // before the drawable is set, so the view shows it already turned.
            BitmapThumbDrawable thumbDrawable = (BitmapThumbDrawable) drawable;
            holder.thumbnailView.setRotationDegrees(thumbDrawable.getRotationDegrees());
            holder.thumbnailView.setImageDrawable(drawable);
            holder.thumbnailView.setBackgroundResource(R.drawable.preview_animation);
            // Clears the type icon and hides the placeholder, so only the thumbnail and its
            // overlay remain visible.
            holder.iconView.setImageDrawable(null);
            holder.thumbnailOverlay.setVisibility(View.VISIBLE);
            holder.placeholderView.setVisibility(View.GONE);
            setContainerLayoutParams(holder.thumbnailView, drawable, holder.containerView);
        }
    }


    private void setContainerLayoutParams(AutoRotateImageView imageView, BitmapDrawable drawable, View container) {
        // without rotation the bitmap size is used, otherwise the translated image matrix
        float width = imageView.getRotationDegrees() == 0 ? getWidth(drawable.getBitmap()) : getWidth(imageView.getImageMatrix());
        // The new LayoutParams are RelativeLayout ones, so the container's parent has to be a
        // RelativeLayout.
        container.setLayoutParams(new RelativeLayout.LayoutParams((int) width, mHeight));
    }

    private int getWidth(Bitmap bitmap) {
        return calcWidth(bitmap.getWidth(), bitmap.getHeight());
    }

    private int getWidth(Matrix matrix) {
        float[] values = new float[9];
        // Android's Matrix stores its translation at index 2 (MTRANS_X) and index 5 (MTRANS_Y).
        // These two values are passed on as the width and height.
        matrix.getValues(values);
        return calcWidth(values[2], values[5]);
    }

    private int calcWidth(float width, float height) {
        // Only images taller than the target height are scaled, keeping their aspect ratio. For
        // example, with mHeight 100, a 400x200 bitmap gives round(100/200*400) = 200, which is
        // then clamped to the min and max widths. A 300x80 bitmap keeps 300 before clamping.
        if (height > mHeight) {
            width = Math.round(((float) mHeight) / height * width);
        }
        width = Math.max(mMinWidth, width);
        width = Math.min(mMaxWidth, width);
        return Math.round(width);
    }

}
