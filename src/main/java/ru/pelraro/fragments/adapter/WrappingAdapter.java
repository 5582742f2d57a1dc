/*
 * Forwards every adapter call to the inner adapter unchanged and listens to it through an observer
 * made once in the constructor. Each change from the inner adapter takes one of two paths. Outside
 * layout it is announced again at the same positions; inside a beginLayout/endLayout bracket it
 * only sets changedInLayout. Every beginLayout must be paired with one endLayout. The counter lets
 * brackets nest, and the kept change goes out once, as a full change, when the outermost bracket
 * closes.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Shows the rows of an inner adapter, position for position, and passes its changes on. While the
 * list lays out or scrolls (between beginLayout and endLayout) a change cannot be announced; it is
 * kept and announced as one full change at endLayout.
 */
@SuppressWarnings("unchecked")
public abstract class WrappingAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final RecyclerView.Adapter innerAdapter;
    /**
     * Depth of nested beginLayout calls; while it is above zero, nothing is announced directly.
     */
    private int layoutDepth;
    /**
     * Set when a change arrives inside layout, and cleared just before the deferred full change is
     * sent.
     */
    private boolean changedInLayout;

    public WrappingAdapter(RecyclerView.Adapter<?> innerAdapter) {
        this.innerAdapter = innerAdapter;
        // createDataObserver runs before a subclass constructor body, so an override must not
        // depend on the subclass's own fields.
        innerAdapter.registerAdapterDataObserver(createDataObserver());
    }

    public RecyclerView.Adapter getInnerAdapter() {
        return innerAdapter;
    }

    protected WrappingAdapterObserver createDataObserver() {
        return new WrappingAdapterObserver();
    }

    /**
     * Called when the inner adapter's whole content has changed, before the change is passed on.
     */
    public void onResetContent() {
    }

    public void beginLayout() {
        layoutDepth++;
    }

    public void endLayout() {
        layoutDepth--;
        // Only the outermost endLayout announces. After begin, begin, an insert and one end, the
        // depth is 1 and nothing happens; the second end brings it to 0 and sends one
        // notifyDataSetChanged.
        if (layoutDepth == 0 && changedInLayout) {
            // Cleared first, so the next bracket starts with nothing kept.
            changedInLayout = false;
            notifyDataSetChanged();
        }
    }

    private boolean isInLayout() {
        return layoutDepth > 0;
    }

    /**
     * Announces a full change of this adapter, or keeps it for endLayout.
     */
    public void notifyWrapperChanged() {
        if (isInLayout()) {
            changedInLayout = true;
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return innerAdapter.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        return innerAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return innerAdapter.getItemViewType(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return (VH) innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        innerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        innerAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        innerAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(VH holder) {
        innerAdapter.onViewRecycled(holder);
    }

    /**
     * Passes the inner adapter's changes on at the same positions.
     */
    protected class WrappingAdapterObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            // The hook runs at once, even when the announcement itself is deferred to endLayout.
            onResetContent();
            notifyWrapperChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // RecyclerView refuses notifications while it computes a layout or scrolls, so the
            // exact range is dropped here and a full change follows at endLayout.
            if (isInLayout()) {
                changedInLayout = true;
            } else {
                notifyItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (isInLayout()) {
                changedInLayout = true;
            } else {
                notifyItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (isInLayout()) {
                changedInLayout = true;
            } else {
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // Moves always go out as a full change, which is kept until endLayout when inside
            // layout.
            notifyWrapperChanged();
        }
    }
}
