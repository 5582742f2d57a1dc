/*
 * An adapter for a mail's attachments that reports taps by position. Binding and the item list
 * come from AttachItemsAdapter; this class only builds holders and wires the click.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import ru.pelraro.mailbox.attachments.AttachInformation;

/**
 * The attachments of a mail in a row; a click on one is passed on with its position.
 */
public class AttachmentsAdapter<T extends AttachInformation> extends AttachItemsAdapter<T, AttachItemBinder.AttachItemHolder> {

    private final AttachClickListener listener;

    public AttachmentsAdapter(Context context, List<T> items, AttachClickListener listener) {
        super(context, items);
        this.listener = listener;
    }

    @Override
    protected AttachItemBinder.AttachItemHolder createViewHolder(View parent) {
        final AttachItemBinder.AttachItemHolder holder = new AttachItemBinder.AttachItemHolder(parent);
        // The listener is set once per holder, so the position is read at click time instead of
        // being captured, because the holder moves between rows as it is reused.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = holder.getAdapterPosition();
                // NO_POSITION while the row is being removed or the data has changed before a new
                // layout; such clicks are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onAttachClicked(position);
                }
            }
        });
        return holder;
    }

    public interface AttachClickListener {
        void onAttachClicked(int position);
    }
}
