/*
 * Tests EndlessAdapter wrapped around a fixed three-row adapter. The wrapper appends a loading
 * footer of view type 0 while loading is enabled and passes row view types through. It holds back
 * change notifications between beginLayout and endLayout, then announces them as one change. It
 * also stops forwarding attach and detach calls for a footer once loading is off.
 */
package ru.pelraro.fragments.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndlessAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Three rows of view type 5; remembers the view type it was asked to create. */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * -1 means onCreateViewHolder has not been called yet.
         */
        int createdType = -1;
        /**
         * Attach and detach are counted together, since the tests only check that neither was
         * forwarded.
         */
        int attachedOrDetached;

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            attachedOrDetached++;
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            attachedOrDetached++;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            createdType = viewType;
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemViewType(int position) {
            return 5;
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    static class Endless extends EndlessAdapter<Rows> {
        Endless(Context context, Rows rows) {
            super(context, rows);
        }

        @Override
        protected View createLoadingView(ViewGroup parent) {
            return new View(parent.getContext());
        }
    }

    static class Counter extends RecyclerView.AdapterDataObserver {
        /**
         * Full and range changes are counted alike, so any forwarded notification raises the
         * count.
         */
        int changes;

        @Override
        public void onChanged() {
            changes++;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            changes++;
        }
    }

    @Test
    public void loadingFooterFollowsTheRowsAndRowsKeepTheirViewTypes() {
        Rows rows = new Rows();
        Endless endless = new Endless(context, rows);
        FrameLayout parent = new FrameLayout(context);

        // Three rows plus the loading footer gives 4, with the footer last at position 3.
        assertEquals(4, endless.getItemCount());
        assertEquals(0, endless.getItemViewType(3));
        assertTrue(endless.onCreateViewHolder(parent, 0) instanceof EndlessAdapter.LoadingViewHolder);
        // A row's type 5 reaches the wrapped adapter unchanged, so 0 is free for the footer.
        endless.onCreateViewHolder(parent, endless.getItemViewType(1));
        assertEquals(5, rows.createdType);

        endless.setLoadingEnabled(false);
        // With loading off, the footer disappears and only the three rows remain.
        assertEquals(3, endless.getItemCount());
    }

    @Test
    public void changesDuringLayoutAreAnnouncedAfterIt() {
        Rows rows = new Rows();
        Endless endless = new Endless(context, rows);
        Counter counter = new Counter();
        endless.registerAdapterDataObserver(counter);

        endless.beginLayout();
        rows.notifyItemChanged(1);
        rows.notifyDataSetChanged();
        // Both notifications made during layout are held back.
        assertEquals(0, counter.changes);
        endless.endLayout();
        // At endLayout the held notifications are announced as a single change, not two.
        assertEquals(1, counter.changes);

        rows.notifyItemChanged(1);
        // Outside layout, changes are forwarded at once.
        assertEquals(2, counter.changes);
    }

    @Test
    public void aFooterStillOnScreenWhenLoadingStopsIsNoRow() {
        Rows rows = new Rows();
        Endless endless = new Endless(context, rows);
        // The footer holder is made while loading is still on.
        RecyclerView.ViewHolder footer = endless.createViewHolder(new FrameLayout(context), 0);

        endless.setLoadingEnabled(false);
        endless.onViewAttachedToWindow(footer);
        endless.onViewDetachedFromWindow(footer);
        // After loading stops, the footer's attach and detach never reach the wrapped adapter.
        assertEquals(0, rows.attachedOrDetached);
    }
}
