/*
 * Merges several RecyclerView adapters behind one by handing every callback to an inner adapter
 * chosen through a lazily made PositionProvider. For binding and ids, the provider turns a
 * combined position into an adapter index plus an inner position. For creation, it turns a
 * combined view type into an adapter index plus an inner view type. Each created holder is
 * remembered with its adapter, so the attach, detach and recycle callbacks reach the adapter that
 * made it. Subclasses supply the provider through createSecondaryItems.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows the rows of several adapters as one list. A PositionProvider maps each row to an adapter
 * and a position in it, and each view type to the adapter that creates the view. A change in any
 * of the adapters refreshes the whole list, since its positions map to the combined ones only
 * through the provider.
 */
public abstract class CompositeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdapterWrapper {

    /**
     * Fixed at construction. The provider receives this list on every lookup, so index i here is
     * the adapter index it returns.
     */
    private final List<RecyclerView.Adapter<? extends AdapterItem>> adapters;
    private PositionProvider positionProvider;
    /**
     * Weak keys: a holder that RecyclerView drops does not stay in the map.
     */
    private final Map<RecyclerView.ViewHolder, RecyclerView.Adapter> owners = new WeakHashMap<>();

    /**
     * One instance is registered with every inner adapter; the range arguments of each callback
     * are not used.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    public CompositeAdapter(RecyclerView.Adapter<? extends AdapterItem>... adapters) {
        // The list keeps the argument order and cannot be changed afterwards.
        this.adapters = Collections.unmodifiableList(Arrays.asList(adapters));
        for (RecyclerView.Adapter<? extends AdapterItem> adapter : adapters) {
            adapter.registerAdapterDataObserver(observer);
        }
    }

    /**
     * The provider of this adapter, made by createSecondaryItems on first use.
     */
    protected PositionProvider createPrimaryItems() {
        if (positionProvider == null) {
            positionProvider = createSecondaryItems();
        }
        return positionProvider;
    }

    /**
     * Makes a new provider.
     */
    protected abstract PositionProvider createSecondaryItems();

    public List<RecyclerView.Adapter<? extends AdapterItem>> getAdapters() {
        return adapters;
    }

    @Override
    public RecyclerView.Adapter getWrappedAdapter() {
        // The first adapter stands for the whole list wherever a single wrapped adapter is asked
        // for.
        return adapters.get(0);
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type is what onCreateViewHolder later passes to getSectionPosition, so the
        // provider must map both ways consistently.
        return createPrimaryItems().getViewType(adapters, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getSection picks the inner adapter and getPosition is that adapter's own view type; for
        // example, section 1 with position 0 asks the second adapter for its type 0.
        SectionPosition section = createPrimaryItems().getSectionPosition(adapters, viewType);
        RecyclerView.ViewHolder holder = adapters.get(section.getSection()).onCreateViewHolder(parent, section.getPosition());
        // Recorded here because the holder's combined view type differs from the one its own
        // adapter used.
        owners.put(holder, adapters.get(section.getSection()));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getType of the result is the adapter index and getPosition is the row within that
        // adapter.
        ViewPosition item = createPrimaryItems().getPosition(adapters, position);
        bindViewHolder(adapters.get(item.getType()), holder, item.getPosition());
    }

    @SuppressWarnings("unchecked")
    protected void bindViewHolder(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        adapterOf(holder).onViewAttachedToWindow(holder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        adapterOf(holder).onViewDetachedFromWindow(holder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        adapterOf(holder).onViewRecycled(holder);
    }

    /**
     * The adapter that created the holder. The holder's own view type cannot tell, as a wrapping
     * adapter may shift it.
     */
    private RecyclerView.Adapter adapterOf(RecyclerView.ViewHolder holder) {
        RecyclerView.Adapter owner = owners.get(holder);
        // A holder missing from the map falls back to the first adapter.
        return owner != null ? owner : adapters.get(0);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the inner adapter's own row, found the same way as for binding.
        ViewPosition item = createPrimaryItems().getPosition(adapters, position);
        return adapters.get(item.getType()).getItemId(item.getPosition());
    }
}
