/*
 * Feeds a pager of message pages from an EndlessAdapter. Each page shows one message header. When
 * the binary search does not place the current header among the loaded messages, an extra page is
 * inserted for it, and a LoadingFragment ends the list while loading is enabled. getCount,
 * getHeaderAt and getItemId all depend on findHeaderPosition. Fragments destroyed during an update
 * are collected and removed in one transaction at finishUpdate, and change notifications that
 * arrive mid-update are deferred until then.
 */
package ru.pelraro.fragments.adapter;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.fragments.mailbox.LoadingFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.Log.LogConfig;

@LogConfig(logLevel = Log.Level.V, logTag = "EndlessViewPagerAdapter")
public abstract class EndlessPagerAdapter<T extends EndlessAdapter<? extends BannersAdapterWrapper>> extends FragmentPagerAdapter {

	private static final Log LOG = Log.getLog(EndlessPagerAdapter.class);
	/**
	 * Set when notifyDataSetChanged runs between startUpdate and finishUpdate;
	 * removePendingFragments clears it and replays the notification once.
	 */
	private boolean dataChangePending;
	/**
	 * True from startUpdate until removePendingFragments finishes the update.
	 */
	private boolean updating;
	private final FragmentManager fragmentManager;
	private MailViewFragment.HeaderInfo<?> headerInfo;
	private final T adapter;
	/**
	 * Fragments given to destroyItem in the current update. instantiateItem takes back one that is
	 * re-created under the same tag, and the rest are removed at finishUpdate.
	 */
	private final Set<Fragment> pendingRemovals = new HashSet<Fragment>();
	/**
	 * Counts pager observers. The source observer is attached when this goes from 0 to 1 and
	 * detached when it returns to 0.
	 */
	private int observerCount = 0;
	/**
	 * Only onChanged is forwarded, so item-range notifications from the source keep
	 * AdapterDataObserver's empty defaults and do not reach the pager.
	 */
	private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};
	public EndlessPagerAdapter(FragmentManager fragmentManager, MailViewFragment.HeaderInfo<?> headerInfo, T adapter) {
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
		this.headerInfo = headerInfo;
		this.adapter = adapter;
	}


	/**
	 * Builds the same tag that FragmentPagerAdapter gives its fragments, so removeStaleFragment
	 * can find the fragment attached for a position.
	 */
	public String getFragmentTag(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}

	public abstract void loadHeaders();

	public MailViewFragment.HeaderInfo<?> getHeaderInfo() {
		return headerInfo;
	}

	public void setHeaderInfo(MailViewFragment.HeaderInfo<?> headerInfo) {
		this.headerInfo = headerInfo;
		notifyDataSetChanged();
	}

	/**
	 * Pages before the inserted header map directly to message indices, and pages after it are
	 * shifted down by one. For example, with the header at 2, page 1 gives message 1, page 2 gives
	 * headerInfo and page 3 gives message 2. With -1, every page maps to the same index. Each
	 * findHeaderPosition call repeats the binary search.
	 */
	public MailViewFragment.HeaderInfo<?> getHeaderAt(int headerPosition) {
		if (headerPosition >= getHeaderCount() || headerPosition < 0) {
			throw new IllegalArgumentException("Check that 0<=position position < getHeadersCount(), position = " + headerPosition + ", isKeepOnAppending = " + adapter.isLoadingEnabled() + ", count = " + getCount());
		}
		if (findHeaderPosition() == headerPosition) {
			return headerInfo;
		}
		if ((findHeaderPosition() != -1) && headerPosition >= findHeaderPosition()) {
			return new MailViewFragment.MailMessageHeaderInfo(getMailAdapter().getMessage(headerPosition - 1));
		}
		return new MailViewFragment.MailMessageHeaderInfo(getMailAdapter().getMessage(headerPosition));
	}

	/**
	 * The trailing loading page has no header. With 5 pages and loading on, the valid header
	 * positions are 0 to 3.
	 */
	public int getHeaderCount() {
		int count = getCount();
		if (adapter.isLoadingEnabled()) {
			--count;
		}
		return count;
	}

	public int findCurrentPosition() {
		return findPositionOf(getHeaderInfo().getMessageId2());
	}

	/**
	 * Builds a header for every page in turn, so the cost grows with the page count; returns -1
	 * when no id matches.
	 */
	public int findPositionOf(String messageId) {
		for (int i = 0; i < getHeaderCount(); i++) {
			if (getHeaderAt(i).getMessageId2().equals(messageId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * preloadItem runs first so that the source adapter binds the row for this page, the last row
	 * included, before the fragment is chosen.
	 */
	@Override
	public Fragment getItem(int position) {
		preloadItem(position);
		if (adapter.isLoadingEnabled() && isLastItem(position)) {
			return new LoadingFragment();
		}
		return MailViewFragment.newInstance(getHeaderAt(position));
	}

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Converts a page to a source row. Rows before the header page are unchanged, rows after it
     * are one less, and the header page itself binds nothing. For example, with the header at 2,
     * page 4 binds row 3.
     */
    private void preloadItem(int position) {
		int headerPosition = findHeaderPosition();
		if ((headerPosition == -1) || (position < headerPosition)) {
			bindItem(position);
		} else if (position > headerPosition) {
			bindItem(position - 1);
		}
	}


	/**
	 * Creates a holder with a null parent and binds it without showing it, so the source adapter's
	 * onCreateViewHolder must accept a null parent.
	 */
	private void bindItem(int position) {
		int viewType = adapter.getItemViewType(position);
		RecyclerView.ViewHolder viewHolder = adapter.createViewHolder(null, viewType);
		adapter.bindViewHolder(viewHolder, position);
	}

	private boolean isLastItem(int position) {
		return position == getCount() - 1;
	}

	/**
	 * The cast throws ClassCastException unless the wrapped adapter's first adapter is a
	 * BaseMailMessagesAdapter.
	 */
	private BaseMailMessagesAdapter getMailAdapter() {
		return (BaseMailMessagesAdapter) adapter.getWrappedAdapter().getFirstAdapter();
	}



	/**
	 * Position at which the current header is inserted among the loaded messages,
	 * or -1 if no extra page is needed for it.
	 */
	private int findHeaderPosition() {
		// An empty source, or one holding only the loading row, puts the header on page 0.
		if (adapter.getItemCount() == 0 || (adapter.getItemCount() == 1 && adapter.isLoadingEnabled())) {
			return 0;
		}
		List<MailMessage> messages = getMailAdapter().getMessages();
		// The probe carries only the header's id, so the messages must be sorted in MailMessage's
		// natural order for binarySearch to give a meaningful result.
		MailMessage message = new MailMessage();
		message.setId(headerInfo.getMessageId2());
		int headerPosition = Collections.binarySearch(messages, message);

		boolean found = headerPosition > 0;
		if (found) {
			return -1;
		} else {
			// A miss is returned as -(insertion point) - 1, and ~ recovers the insertion point;
			// for example, -4 becomes 3.
			int negativePosition = ~headerPosition;
			// When the insertion point is past the last message and more can still load, no page
			// is inserted; with loading off, the header is appended after the last message.
			if (negativePosition == messages.size()) {
				if (adapter.isLoadingEnabled()) {
					return -1;
				} else {
					return negativePosition;
				}
			} else {
				return negativePosition;
			}
		}

	}


	/**
	 * The loading page is always reported as gone, so the pager drops it on each change. A message
	 * page keeps a place only while its header id still maps to a page.
	 */
	@Override
	public int getItemPosition(Object object) {
		if (object instanceof LoadingFragment) {
			return POSITION_NONE;
		}
		int headerPosition = findPositionOf(((MailViewFragment) object).getHeaderInfo().getMessageId2());
		return headerPosition == -1 ? POSITION_NONE : headerPosition;
	}

	@Override
	public int getCount() {
		if (findHeaderPosition() == -1) {
			return adapter.getItemCount();
		} else {
			return adapter.getItemCount() + 1;
		}
	}

	/**
	 * The loading page uses the fixed id -2, and message pages use their id's hashCode. The
	 * fragment tag is built from this id, so a message keeps its tag when its page moves.
	 */
	@Override
	public long getItemId(int position) {
		if (adapter.isLoadingEnabled() && isLastItem(position)) {
			return -2L;
		}
		return getHeaderAt(position).getMessageId2().hashCode();

	}

	public T getSourceAdapter() {
		return adapter;
	}

	public void reloadSource() {
		adapter.onResetContent();
	}

	@Override
	public void startUpdate(ViewGroup container) {
		updating = true;
		super.startUpdate(container);
	}

    @Override
    public void startUpdate(View container) {
        updating = true;
        super.startUpdate(container);
    }

    /**
     * super only detaches the fragment; queueing it here lets finishUpdate remove it from the
     * FragmentManager.
     */
    @Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		markForRemoval((Fragment) object);

	}

    @Override
    public void destroyItem(View container, int position, Object object) {
        super.destroyItem(container, position, object);
        markForRemoval((Fragment) object);

    }

    private void markForRemoval(Fragment fragment) {
		pendingRemovals.add(fragment);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		removePendingFragments();
	}

    @Override
    public void finishUpdate(View container) {
        super.finishUpdate(container);
        removePendingFragments();
    }

    /**
     * commitAllowingStateLoss does not throw after the state has been saved, and
     * executePendingTransactions applies the removals at once. updating is cleared before the
     * replay; otherwise the replayed notifyDataSetChanged would only set the pending flag again.
     */
    private void removePendingFragments() {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (Fragment pendingFragment : pendingRemovals) {
			transaction.remove(pendingFragment);
		}
		pendingRemovals.clear();
		transaction.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
		updating = false;
		if (dataChangePending) {
			dataChangePending = false;
			notifyDataSetChanged();
		}
	}


	@Override
	public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        removeStaleFragment(container, position);
		return item;
	}

    @Override
    public Object instantiateItem(View container, int position) {
        Object item = super.instantiateItem(container, position);
        removeStaleFragment(container, position);
        return item;
    }

    /**
     * After super.instantiateItem, the fragment under this position's tag is the one in use.
     * Taking it out of pendingRemovals keeps a page destroyed and re-instantiated in the same
     * update from being removed at finishUpdate.
     */
    private void removeStaleFragment(View container, int position) {
        String name = getFragmentTag(container.getId(), getItemId(position));
        Fragment staleFragment = fragmentManager.findFragmentByTag(name);
        if (staleFragment != null) {
            pendingRemovals.remove(staleFragment);
        }
    }

    /**
     * While an update is in progress, the change is only recorded, so the page set does not shift
     * mid-transaction.
     */
    @Override
	public void notifyDataSetChanged() {
		if (updating) {
			dataChangePending = true;
		} else {
			super.notifyDataSetChanged();
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		if (observerCount == 0) {
			adapter.registerAdapterDataObserver(dataObserver);
		}
		observerCount++;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		observerCount--;
		if (observerCount == 0) {
			adapter.unregisterAdapterDataObserver(dataObserver);
		}
	}
}
