/*
 * Binds attachment data into a shared row holder and starts an asynchronous thumbnail load through
 * the application's image loader. bindItem first resets every view that the previous row may have
 * left behind. Only if getThumbnailUri yields an address with a scheme does it request the
 * picture, sized to the row height, and forward it to a ThumbnailLoadedListener. isThumbnailReady
 * is asked later to tell whether the thumbnail view has received an image. The holder class looks
 * up its views once, so each bind only sets them.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import java.io.UnsupportedEncodingException;

import ru.pelraro.MailApplication;
import ru.pelraro.filemanager.media.BitmapThumbDrawable;
import ru.pelraro.filemanager.models.DefaultFileTypeResolver;
import ru.pelraro.filemanager.models.FileCategory;
import ru.pelraro.fragments.view.AutoRotateImageView;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.ThumbnailLoadedListener;
import ru.pelraro.util.bitmapfun.upgrade.BitmapLoadCallback;

/**
 * Fills an attachment row: the name, the size, the icon of the file type and, for a picture
 * whose address is complete on its own (a link, a file on the device), its thumbnail.
 */
public class AttachItemBinder {

    private final Context context;
    /**
     * One resolver per binder, reused for every row; its result is cast to FileCategory to get the
     * icon.
     */
    private final DefaultFileTypeResolver fileTypeResolver = new DefaultFileTypeResolver();

    public AttachItemBinder(Context context) {
        this.context = context;
    }

    /**
     * Must run on every bind, since a recycled holder keeps the views of the row it showed last.
     */
    public void bindItem(final AttachItemHolder holder, AttachInformation attach) {
        holder.nameView.setText(attach.getFullName());
        holder.sizeView.setText(Attach.getFormattedSize(attach.getFileSizeInBytes(), context));
        holder.iconView.setImageResource(((FileCategory) fileTypeResolver.getFileType(attach.getFullName(), context)).getIconResId());
        // Clearing the thumbnail and showing the placeholder first means a row whose picture has
        // not loaded, or never will, shows the placeholder rather than the old row's picture.
        holder.thumbnailView.setImageDrawable(null);
        holder.thumbnailOverlay.setVisibility(View.GONE);
        holder.placeholderView.setVisibility(View.VISIBLE);
        // The container is reset to the minimum width and the row height each time, both taken
        // from dimension resources.
        holder.containerView.setLayoutParams(new RelativeLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.attachment_min_width),
                context.getResources().getDimensionPixelSize(R.dimen.attachment_height)));
        // Null unless the attachment has a thumbnail and its address has a scheme; in that case no
        // load is started.
        final Uri uri = getThumbnailUri(attach);
        if (uri != null) {
            // One listener per bind, tied to this holder and context; the image is requested at
            // the attachment row height in pixels.
            final ThumbnailLoadedListener listener = new ThumbnailLoadedListener(context, holder);
            ((MailApplication) context.getApplicationContext()).getImageLoader().loadImage(context, new BitmapLoadCallback(holder.thumbnailView) {
                @Override
                public void onBitmapLoaded(BitmapDrawable drawable) {
                    // A BitmapThumbDrawable is passed on unchanged, and any other drawable's
                    // bitmap is wrapped in one, so the listener always receives that type.
                    listener.onBitmapLoaded(drawable instanceof BitmapThumbDrawable ? drawable
                            : new BitmapThumbDrawable(context.getResources(), drawable.getBitmap(), 0));
                }
            }, uri.toString(), context.getResources().getDimensionPixelSize(R.dimen.attachment_height));
        }
    }

    /**
     * True when the row shows the attachment's thumbnail, so the gallery can open from it.
     */
    public boolean isThumbnailReady(View view, AttachInformation attach) {
        // The image view is found by id under the given view. bindItem clears its drawable, so
        // this stays false until an image is set on the thumbnail view again.
        return attach.hasThumbnail(context) && ((ImageView) view.findViewById(R.id.attachment_thumbnail)).getDrawable() != null;
    }

    private Uri getThumbnailUri(AttachInformation attach) {
        if (!attach.hasThumbnail(context)) {
            return null;
        }
        try {
            // An empty Uri.Builder is filled by the attachment. A result without a scheme, such as
            // a bare path, is treated as having no thumbnail.
            final Uri uri = attach.buildUri(new Uri.Builder());
            return uri.getScheme() == null ? null : uri;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * A plain holder whose fields are set once in the constructor; the binder and both attachment
     * adapters share it.
     */
    public static class AttachItemHolder extends RecyclerView.ViewHolder {
        public final View containerView;
        public final View placeholderView;
        public final AutoRotateImageView thumbnailView;
        public final View thumbnailOverlay;
        public final ImageView iconView;
        public final TextView nameView;
        public final TextView sizeView;

        public AttachItemHolder(View itemView) {
            super(itemView);
            containerView = itemView.findViewById(R.id.attachment_container);
            placeholderView = itemView.findViewById(R.id.attachment_placeholder);
            thumbnailView = (AutoRotateImageView) itemView.findViewById(R.id.attachment_thumbnail);
            thumbnailOverlay = itemView.findViewById(R.id.attachment_thumbnail_overlay);
            iconView = (ImageView) itemView.findViewById(R.id.attachment_icon);
            nameView = (TextView) itemView.findViewById(R.id.attachment_name);
            sizeView = (TextView) itemView.findViewById(R.id.attachment_size);
        }
    }
}
