/*
 * Appends one loading footer row after the rows of a wrapped adapter while loading is enabled, and
 * passes everything else on to WrappingAdapter. The footer has view type 0 and sits at the
 * position equal to the wrapped row count. The wrapped adapter's view types are shifted up by one
 * in getItemViewType and back down by one in onCreateViewHolder, so these two methods must stay in
 * step. Subclasses supply the footer view through createLoadingView.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "EndlessAdapter")
public abstract class EndlessAdapter<T extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>> extends WrappingAdapter<RecyclerView.ViewHolder> {
	private static final Log log = Log.getLog(EndlessAdapter.class);
	private final Context context;
	/**
	 * Starts true, so a new adapter shows the footer until setLoadingEnabled(false) is called;
	 * reads and writes of the flag are atomic.
	 */
	private AtomicBoolean loadingEnabled = new AtomicBoolean(true);

	public EndlessAdapter(Context context, T source) {
		super(source);
		this.context = context;
		// Stable ids are claimed only when the source has them; the footer then gets its own fixed
		// id in getItemId.
		setHasStableIds(source.hasStableIds());
	}

	public void setLoadingEnabled(boolean loadingEnabled) {
		this.loadingEnabled.set(loadingEnabled);
		// Adding or removing the footer changes getItemCount by one, so observers have to be told.
		notifyWrapperChanged();
	}

	protected boolean isLoadingEnabled() {
		return loadingEnabled.get();
	}

	@Override
	public int getItemCount() {
		// Example: 20 wrapped rows with loading enabled give 21 rows, with the footer at position
		// 20.
		return super.getItemCount() + (isLoadingEnabled() ? 1 : 0);
	}

	@Override
	public long getItemId(int position) {
		// Long.MIN_VALUE marks the footer, because the wrapped adapter has no row at that position
		// to take an id from.
		return position == super.getItemCount() ? Long.MIN_VALUE : super.getItemId(position);
	}


	@Override
	public int getItemViewType(int position) {
		// view type 0 is the loading footer, the wrapped adapter's types are shifted by one
		return position == getInnerAdapter().getItemCount() ? 0 : super.getItemViewType(position) + 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// A wrapped type t arrives here as t+1, so subtracting one restores the type the wrapped
		// adapter expects.
		return viewType == 0 && isLoadingEnabled() ? new LoadingViewHolder(createLoadingView(parent)) : super.onCreateViewHolder(parent, viewType - 1);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Footer holders are left unbound here; subclasses bind them.
		if (!(holder.getItemViewType() == 0 && isLoadingEnabled())) {
			super.onBindViewHolder(holder, position);
		}
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		// Footer holders never reach the wrapped adapter's attach and detach callbacks, since it
		// has no row for them.
		if (holder.getItemViewType() != 0) {
			super.onViewDetachedFromWindow(holder);
		}
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		if (holder.getItemViewType() != 0) {
			super.onViewAttachedToWindow(holder);
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		// Like attach and detach, this skips type 0 even when loading is disabled: a footer still on
		// screen as loading stops is no row of the wrapped adapter.
		if (holder.getItemViewType() != 0) {
			super.onViewRecycled(holder);
		}
	}

	public T getWrappedAdapter() {
		return (T) getInnerAdapter();
	}

	protected Context getContext() {
		return context;
	}

	protected abstract View createLoadingView(ViewGroup parent);

	static class LoadingViewHolder extends RecyclerView.ViewHolder {
		public LoadingViewHolder(View itemView) {
			super(itemView);
		}
	}
}
