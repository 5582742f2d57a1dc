/*
 * Builds the gallery's pages from a list of attachments, inflating one view for each page the
 * ViewPager asks for and removing it when the pager lets it go. Each page's open button hands its
 * attachment to the OpenListener. AttachHolder is a serializable record of one attachment and
 * where its thumbnail was.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.filemanager.models.DefaultFileTypeResolver;
import ru.pelraro.filemanager.models.FileCategory;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachInformation;

/**
 * One page for each attachment of a mail: its type, name and size, and a button that opens it.
 */
public class AttachPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<AttachInformation> attachments;
    private final OpenListener listener;
    /**
     * One resolver serves all pages; it maps a file name to a category, and the page shows that
     * category's icon.
     */
    private final DefaultFileTypeResolver fileTypeResolver = new DefaultFileTypeResolver();

    public AttachPagerAdapter(Context context, List<AttachInformation> attachments, OpenListener listener) {
        this.context = context;
        this.attachments = attachments;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final AttachInformation attach = attachments.get(position);
        // Inflated without attaching, because the page is added to the container further down, as
        // instantiateItem must do.
        final View page = LayoutInflater.from(context).inflate(R.layout.attachment_gallery_page, container, false);
        ((ImageView) page.findViewById(R.id.attachment_icon)).setImageResource(
                ((FileCategory) fileTypeResolver.getFileType(attach.getFullName(), context)).getIconResId());
        ((TextView) page.findViewById(R.id.attachment_name)).setText(attach.getFullName());
        ((TextView) page.findViewById(R.id.attachment_size)).setText(Attach.getFormattedSize(attach.getFileSizeInBytes(), context));
        // The final attach captured here ties each button to its own page's attachment.
        page.findViewById(R.id.attachment_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenClicked(attach);
            }
        });
        container.addView(page);
        // The page view itself is the key the pager keeps, which is why isViewFromObject compares
        // by identity and destroyItem casts the key back to a View.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Called for pages the pager no longer keeps; the key is the view that instantiateItem
        // added.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface OpenListener {
        void onOpenClicked(AttachInformation attach);
    }

    /**
     * An attachment seen in the mail's row when the gallery was opened, with where its thumbnail
     * was on screen; selected for the one clicked.
     */
    public static class AttachHolder implements Serializable {
        /**
         * Serializable together with its PreviewInfo, so the whole record can be put into an
         * intent or a bundle.
         */
        private static final long serialVersionUID = 1L;

        private final AttachInformation attach;
        private final AttachmentGalleryActivity.PreviewInfo previewInfo;
        private final boolean selected;

        public AttachHolder(AttachInformation attach, AttachmentGalleryActivity.PreviewInfo previewInfo, boolean selected) {
            this.attach = attach;
            this.previewInfo = previewInfo;
            this.selected = selected;
        }
    }
}
