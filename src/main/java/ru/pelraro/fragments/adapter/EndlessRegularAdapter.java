/*
 * Endless mail list that triggers the next page from bind and attach events. Each event passes its
 * position to maybeLoadMore, which asks the content adapter to update when the position is exactly
 * THRESHOLD rows before its end, or when no messages are loaded. lastRequestedPosition stops the
 * same position from firing twice and is reset by onResetContent. The footer is bound with a retry
 * button that re-enables loading and requests more.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.MailboxCallbacks;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "EndlessRegularAdapter")
public class EndlessRegularAdapter extends EndlessAdapter<BannersAdapterWrapper> {
	private static final Log log = Log.getLog(EndlessRegularAdapter.class);
	final MailboxCallbacks callbacks;
	private int lastRequestedPosition = -1;

	public EndlessRegularAdapter(Context context, BannersAdapterWrapper source, MailboxCallbacks callbacks) {
		super(context, source);
		this.callbacks = callbacks;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		maybeLoadMore(position);
		if (holder.getItemViewType() == 0) {
			bindLoadingHolder(holder);
			// Position 0 means the footer is the only row, so no get-more event is logged for it.
			if (position > 0) {
				Flurry.messageListGetMore();
			}
		} else {
			super.onBindViewHolder(holder, position);
		}
	}

	protected void bindLoadingHolder(RecyclerView.ViewHolder holder) {
		LoadingViewBinder.bindLoadingLayout(holder.itemView, getContext(), getContentAdapter().inflateLayout(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLoadingEnabled(true);
				// The inner count is the footer's own position, so a retry counts as reaching the
				// end of the list.
				maybeLoadMore(getInnerAdapter().getItemCount());
			}
		}, false, false);
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		maybeLoadMore(holder.getAdapterPosition());
		if (holder.getItemViewType() == 0) {
			bindLoadingHolder(holder);
		} else {
			super.onViewAttachedToWindow(holder);
		}
	}

	@Override
	protected View createLoadingView(ViewGroup parent) {
		return LayoutInflater
				.from(getContext())
				.inflate(R.layout.additional_loading_layout, parent, false);
	}

	private static final int THRESHOLD = 10;

	// requests the next portion once the bound position gets THRESHOLD items away from the end
	private void maybeLoadMore(int position) {
		boolean loadIfNoMessages = false;
		// Nothing is requested unless inflateLayout is true or the network is available.
		if (getContentAdapter().inflateLayout() || NetworkUtils.isNetworkAvailable(getContext())) {
			// Without inflateLayout, each call steps lastRequestedPosition back by one and forces
			// the load flag, so the request below fires for any position above the new value.
			if (!getContentAdapter().inflateLayout()) {
				getContentAdapter().setSelectionMode(true);
				lastRequestedPosition--;
				loadIfNoMessages = true;
			}
			// If nothing has been requested since the last reset and the list is empty, load
			// regardless of the threshold.
			if (lastRequestedPosition < 0 && getContentAdapter().getMessages().isEmpty()) {
				loadIfNoMessages = true;
			}
			if (lastRequestedPosition < position) {
				lastRequestedPosition = position;
				// Example: with 30 content rows, binding position 20 fires (20 + 10 == 30), while
				// 19 or 21 do not; 20 won't fire again until lastRequestedPosition drops below it.
				if (isLoadingEnabled() && (lastRequestedPosition + THRESHOLD == getContentAdapter().getItemCount() || loadIfNoMessages)) {
					getContentAdapter().updateSelectionAfterChange();
				}
			}
		}
	}

	private MailboxContentAdapter getContentAdapter() {
		// The cast assumes that the first adapter of the banners wrapper is a
		// MailboxContentAdapter.
		return (MailboxContentAdapter) ((BannersAdapterWrapper) getWrappedAdapter()).getFirstAdapter();
	}

	@Override
	protected WrappingAdapterObserver createDataObserver() {
		return new WrappingAdapterObserver() {
			@Override
			public void onChanged() {
				// Callbacks hear of the change before the wrapper's own handling runs.
				callbacks.onContentChanged();
				super.onChanged();
			}
		};
	}

	@Override
	public void onResetContent() {
		super.onResetContent();
		// Back to -1, so the empty-list rule in maybeLoadMore applies again and low positions can
		// trigger once more.
		lastRequestedPosition = -1;
		getContentAdapter().getViewType();
	}

}
