/*
 * Wraps RecyclerView adapters through BannersAdapterWrapper but routes count, view type, id, view
 * creation and binding to the first adapter only, so the list shows exactly that adapter's rows.
 * Its position provider is a SimplePositionsConverter, which lays out every id as a plain entry.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class MailsListAdapter extends BannersAdapterWrapper {

    @Override
    protected PositionProvider createSecondaryItems() {
        return newAdItems();
    }

    public MailsListAdapter(RecyclerView.Adapter<? extends AdapterItem>... adapters) {
        super(adapters);
    }

    @Override
    protected MailsListPositionsConverter newAdItems() {
        return new SimplePositionsConverter();
    }

    @Override
    public int getItemViewType(int position) {
        return getFirstAdapter().getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return getFirstAdapter().getItemCount();
    }

    @Override
    public long getItemId(int position) {
        return getFirstAdapter().getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding goes through the wrapper's bindViewHolder with the first adapter instead of
        // calling that adapter directly.
        bindViewHolder(getFirstAdapter(), holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getFirstAdapter().onCreateViewHolder(parent, viewType);
    }
}
