/*
 * Checks that QuickActionAdapter opens and closes a row's actions and keeps the open state with
 * the item position rather than with the view. Rows gives the adapter two items, each with a
 * single delete action that records its position in deleted. One holder is created up front and
 * rebound between positions, and the row's child count shows its state: 1 means closed, 2 means
 * open with the action panel as the second child.
 */
package ru.pelraro.fragments.view.quickactions;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import ru.pelraro.fragments.adapter.ActionItem;
import ru.pelraro.fragments.adapter.ActionProvider;
import ru.pelraro.fragments.adapter.ItemAction;

@RunWith(RobolectricTestRunner.class)
public class QuickActionAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Rows rows = new Rows(context);
    /**
     * The view type is 0 and a bare FrameLayout serves as the parent.
     */
    private final RecyclerView.ViewHolder holder = rows.onCreateViewHolder(new FrameLayout(context), 0);
    /**
     * The cast holds because the adapter wraps each item view in a QuickActionView.
     */
    private final QuickActionView row = (QuickActionView) holder.itemView;

    static class Rows extends QuickActionAdapter {
        /**
         * Stays -1 until an action is clicked.
         */
        int deleted = -1;

        Rows(Context context) {
            super(context);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return new View(parent.getContext());
        }

        @Override
        public RecyclerView.ViewHolder createQuickActionHolder(QuickActionView parent, int viewType) {
            return new QuickActionViewHolder(parent);
        }

        @Override
        public QuickAction createQuickActions(final int position, ActionProvider provider) {
            // position is final so that each listener records the position it was built for.
            return new ItemAction(Collections.singletonList(new ActionItem(android.R.drawable.ic_delete,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleted = position;
                        }
                    })), provider);
        }

        @Override
        public Object getItem(int position) {
            // The item is just its position.
            return position;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    @Test
    public void anOpenRowsActionRunsAndClosesIt() {
        rows.onBindViewHolder(holder, 1);

        rows.openQuickActions(row, 1);
        // Opening adds the action panel as a second child.
        assertEquals(2, row.getChildCount());
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();

        // The click ran position 1's action...
        assertEquals(1, rows.deleted);
        // ...and closed the row again.
        assertEquals(1, row.getChildCount());
    }

    @Test
    public void aRecycledRowShowsOnlyTheActionsOfItsNewPosition() {
        rows.onBindViewHolder(holder, 0);
        rows.openQuickActions(row, 0);

        // Rebound to another position, the same view shows closed...
        rows.onBindViewHolder(holder, 1);
        assertEquals(1, row.getChildCount());
        rows.onBindViewHolder(holder, 0);
        // ...and back on position 0 it opens again, because the open state is kept per position.
        assertEquals(2, row.getChildCount());
    }
}
