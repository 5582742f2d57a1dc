/*
 * Adds spacing to the right of each attachment item, deciding from the view's adapter position
 * against the state's item count.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.my.mail.R;

/**
 * Leaves a gap after every attachment of a row but the last.
 */
public class AttachmentSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public AttachmentSpacingDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.attachment_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With 3 items the limit is 2, so positions 0 and 1 get the gap and position 2 does not. A
        // view already removed has position -1 and also gets the gap.
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.right = spacing;
        }
    }
}
