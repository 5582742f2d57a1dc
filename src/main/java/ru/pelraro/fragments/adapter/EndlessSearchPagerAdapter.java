/*
 * Builds a pager adapter over a search list that binds no real mail rows and has an inert footer.
 * createAdapter nests an empty MessagesAdapter in a MailsListAdapter and hands it to a stub
 * EndlessSearchAdapter with compact off and baseCount 0, which EndlessPagerAdapter then receives.
 * The stub replaces only bindLoadingHolder and createLoadingView, so it still requests results
 * whenever its footer is bound.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxSearchListener;
import ru.pelraro.mailbox.ChangeNotifier;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.ui.ReadSearchActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "EndlessSearchViewPagerAdapter")
public class EndlessSearchPagerAdapter extends EndlessPagerAdapter<EndlessSearchAdapter> {

	public EndlessSearchPagerAdapter(ReadSearchActivity activity, MailViewFragment.HeaderInfo<?> headerInfo, MailboxSearch search, MailboxSearchListener searchLoader) {
		super(activity.getSupportFragmentManager(), headerInfo, createAdapter(activity, search, searchLoader));
	}

	private static EndlessSearchAdapter createAdapter(ReadSearchActivity activity, MailboxSearch search, MailboxSearchListener searchLoader) {
		// A null notifier is passed, so this adapter is given no change source here.
		EmptySearchAdapter emptySearchAdapter = new EmptySearchAdapter(null, activity, new AccessCallBackHolder(activity, null));
		// With baseCount 0, each footer bind requests the loaded row count plus 60.
		return new StubSearchAdapter(activity, new MailsListAdapter(emptySearchAdapter), search, false, 0, searchLoader);
	}

	/**
	 * Does nothing, unlike the mail pager, which clears its resource observer.
	 */
	@Override
	public void loadHeaders() {
	}

	private static class StubSearchAdapter extends EndlessSearchAdapter {
		public StubSearchAdapter(Context context, BannersAdapterWrapper source, MailboxSearch search, boolean compact, int baseCount, MailboxSearchListener searchLoader) {
			super(context, source, search, compact, baseCount, searchLoader);
		}

		/**
		 * Empty, so the footer never gets the retry button or the progress state from
		 * LoadingViewBinder.
		 */
		@Override
		protected void bindLoadingHolder(RecyclerView.ViewHolder holder) {
		}

		@Override
		protected View createLoadingView(ViewGroup parent) {
			return LayoutInflater
					.from(getContext())
					.inflate(R.layout.view_stub, parent, false);
		}
	}

	private static class EmptySearchAdapter extends MessagesAdapter {
		public EmptySearchAdapter(ChangeNotifier notifier, Context context, AccessCallBackHolder accessCallBackHolder) {
			super(notifier, context, accessCallBackHolder);
		}

		@Override
		public void bindMessageItem(BaseMailMessagesAdapter.MailItemViewHolder holder, int position) {
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Every holder is cast to a mail item holder and left unbound by the empty
			// bindMessageItem.
			bindMessageItem((BaseMailMessagesAdapter.MailItemViewHolder) holder, position);
		}
	}
}
