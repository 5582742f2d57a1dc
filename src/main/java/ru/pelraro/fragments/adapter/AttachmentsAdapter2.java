/*
 * Uses the same holder and click wiring as AttachmentsAdapter, but the click hands over the entry
 * itself instead of its index. The list can be swapped through setAttachments.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;

/**
 * The files of a mail being written, in a row; a tap on one takes it off the mail.
 */
public class AttachmentsAdapter2 extends AttachItemsAdapter<MailAttacheEntry, AttachItemBinder.AttachItemHolder> {

    private final AttachClickListener listener;

    public AttachmentsAdapter2(Context context, List<MailAttacheEntry> items, AttachClickListener listener) {
        super(context, items);
        this.listener = listener;
    }

    public void setAttachments(List<MailAttacheEntry> attachments) {
        // Replaces the shown entries through the base class.
        setItems(attachments);
    }

    @Override
    protected AttachItemBinder.AttachItemHolder createViewHolder(View parent) {
        final AttachItemBinder.AttachItemHolder holder = new AttachItemBinder.AttachItemHolder(parent);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // The entry is looked up at click time, so the listener gets the entry now at
                    // that row, not the one the holder was created for. Clicks without a position
                    // are dropped as in AttachmentsAdapter.
                    listener.onRemoveClick(getItem(position));
                }
            }
        });
        return holder;
    }

    public interface AttachClickListener {
        void onRemoveClick(MailAttacheEntry attach);
    }
}
