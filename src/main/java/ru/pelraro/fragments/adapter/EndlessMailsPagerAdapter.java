/*
 * Builds a pager adapter over an endless mail list whose content adapter binds no mail data and
 * whose footer is an empty stub view. createAdapter nests an empty MailboxContentAdapter inside a
 * MailsListAdapter inside a stub EndlessRegularAdapter, and passes the result to
 * EndlessPagerAdapter. loadHeaders reaches back through that same chain to the innermost content
 * adapter.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxCallbacks;
import ru.pelraro.mailbox.ChangeNotifier;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "EndlessMailsViewPagerAdapter")
public class EndlessMailsPagerAdapter extends EndlessPagerAdapter<EndlessRegularAdapter> {

	public EndlessMailsPagerAdapter(FragmentActivity activity, MailViewFragment.HeaderInfo<?> headerInfo, MailboxCallbacks callbacks) {
		super(activity.getSupportFragmentManager(), headerInfo, createAdapter(activity, callbacks));
	}

	private static EndlessRegularAdapter createAdapter(Context context, MailboxCallbacks callbacks) {
		// Only the mailbox callbacks are passed on; the notifier and the content callbacks are
		// null.
		final EmptyMailsAdapter emptyMailsAdapter = new EmptyMailsAdapter(context, null, null, callbacks);
		return new StubRegularAdapter(context, emptyMailsAdapter, callbacks);
	}

	/**
	 * Clears the content adapter's resource observer instead of loading anything; the casts rely
	 * on the chain built in createAdapter.
	 */
	@Override
	public void loadHeaders() {
		((MailboxContentAdapter)getSourceAdapter().getWrappedAdapter().getFirstAdapter()).setResourceObserver((ResourceObserver) null);
	}

	private static class StubRegularAdapter extends EndlessRegularAdapter {
		public StubRegularAdapter(Context context, MailboxContentAdapter source, MailboxCallbacks callbacks) {
			super(context, new MailsListAdapter(source), callbacks);
		}

		/**
		 * Binds nothing, so the stub footer stays as inflated and LoadingViewBinder is never used.
		 */
		@Override
		protected void bindLoadingHolder(RecyclerView.ViewHolder holder) {
		}

		@Override
		protected View createLoadingView(ViewGroup parent) {
			// Inflated without attaching to parent, because RecyclerView attaches holder views
			// itself.
			return LayoutInflater
					.from(getContext())
					.inflate(R.layout.view_stub, parent, false);
		}
	}

	private static class EmptyMailsAdapter extends MailboxContentAdapter {
		public EmptyMailsAdapter(Context context, ChangeNotifier notifier, ContentCallbacks callbacks, MailboxCallbacks mailboxCallbacks) {
			super(context, notifier, callbacks, mailboxCallbacks);
		}

		@Override
		public void bindMessageItem(BaseMailMessagesAdapter.MailItemViewHolder holder, int position) {
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Every holder is treated as a mail item and passed to the empty bindMessageItem, so
			// each row keeps its inflated default look.
			bindMessageItem((BaseMailMessagesAdapter.MailItemViewHolder) holder, position);
		}
	}


}
