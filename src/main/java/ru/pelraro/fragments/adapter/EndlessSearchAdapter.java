/*
 * Endless search list that asks the search listener for more results each time the loading footer
 * is bound while loading is enabled. It asks again from the footer's retry button when the network
 * is up. The requested count is 60 more than the larger of the loaded row count and baseCount.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.MailboxSearchListener;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "EndlessSearchAdapter")
public class EndlessSearchAdapter extends EndlessAdapter<BannersAdapterWrapper> {
	private static final Log log = Log.getLog(EndlessSearchAdapter.class);
	private final MailboxSearch search;
	private final boolean compact;
	private final int baseCount;
	private final MailboxSearchListener searchLoader;

	public EndlessSearchAdapter(Context context, BannersAdapterWrapper source, MailboxSearch search, boolean compact, int baseCount, MailboxSearchListener searchLoader) {
		super(context, source);
		this.search = search;
		this.compact = compact;
		this.baseCount = baseCount;
		this.searchLoader = searchLoader;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder.getItemViewType() == 0 && isLoadingEnabled()) {
			// Example: 25 loaded rows with baseCount 40 request 100 results; 70 loaded rows
			// request 130.
			searchLoader.onSearchUpdated(search, Math.max(getContentAdapter().getItemCount(), baseCount) + 60);
			bindLoadingHolder(holder);
		} else {
			super.onBindViewHolder(holder, position);
		}
	}

	protected void bindLoadingHolder(RecyclerView.ViewHolder holder) {
		// hasHeaders is false and isSearch is true, so LoadingViewBinder always shows the progress
		// state; compact is passed as its isSearchEmpty argument.
		LoadingViewBinder.bindLoadingLayout(holder.itemView, getContext(), false, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline taps do nothing; the listener is asked only when isNetworkAvailable
				// returns true.
				if (NetworkUtils.isNetworkAvailable(getContext())) {
					notifyDataSetChanged();
					searchLoader.onSearchUpdated(search, Math.max(getContentAdapter().getItemCount(), baseCount) + 60);
				}
			}
		}, true, compact);
	}

	@Override
	protected View createLoadingView(ViewGroup parent) {
		// Same inflation as LayoutInflater.from, without attaching to parent.
		return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.additional_loading_layout, parent, false);
	}

	private BaseMailMessagesAdapter getContentAdapter() {
		return (BaseMailMessagesAdapter) ((BannersAdapterWrapper) getWrappedAdapter()).getFirstAdapter();
	}


}
