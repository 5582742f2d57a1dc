/*
 * Extends the base mail list with a flag telling whether the folder's headers are available. The
 * flag is set in three ways: directly, from the item count after the content changes, and from a
 * successful server command. The class forwards paging requests to the mailbox callbacks. It keeps
 * at most one ResourceObserver registered with the application's data manager, and reports a
 * successful check to its ContentCallbacks.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.MailboxCallbacks;
import ru.pelraro.mailbox.ChangeNotifier;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * The mails of an ordinary folder. It knows whether the folder's headers are at hand, asks for the
 * next page, and tells its owner when a check with the server left the local mails out of date.
 * The list footer calls it through the names below.
 */
public class MailboxContentAdapter extends BaseMailMessagesAdapter {

	/**
	 * The owner of the list, which reads the mails from the local store.
	 */
	public interface ContentCallbacks {
		void onContentOutdated();
	}

	private final ContentCallbacks mContentCallbacks;
	private final MailboxCallbacks mMailboxCallbacks;
	private ResourceObserver mResourceObserver;
	/**
	 * False until setSelectionMode, getViewType or a successful command sets it; read through
	 * inflateLayout.
	 */
	private boolean mHasHeaders;

	public MailboxContentAdapter(Context context, ChangeNotifier notifier, ContentCallbacks contentCallbacks, MailboxCallbacks mailboxCallbacks) {
		super(context, notifier);
		mContentCallbacks = contentCallbacks;
		mMailboxCallbacks = mailboxCallbacks;
	}

	/**
	 * Whether the folder's headers are at hand, so the footer shows progress even offline.
	 */
	public boolean inflateLayout() {
		return mHasHeaders;
	}

	public void setSelectionMode(boolean hasHeaders) {
		mHasHeaders = hasHeaders;
	}

	/**
	 * Asks for the next page of the folder.
	 */
	public void updateSelectionAfterChange() {
		mMailboxCallbacks.loadMore();
	}

	/**
	 * Called when the content was replaced: the headers count as at hand once there are mails.
	 */
	public boolean getViewType() {
		// Recomputed rather than only raised, so an empty list sets the flag back to false.
		mHasHeaders = getItemCount() > 0;
		return mHasHeaders;
	}

	/**
	 * The observer kept registered with the data manager for this adapter; null leaves none.
	 */
	public void setResourceObserver(ResourceObserver observer) {
		CommonDataManager dataManager = ((MailApplication) getContext().getApplicationContext()).getDataManager();
		// The previous observer is removed first, so replacing it never leaves two registered.
		if (mResourceObserver != null) {
			dataManager.unregisterObserver(mResourceObserver);
		}
		mResourceObserver = observer;
		if (observer != null) {
			dataManager.registerObserver(observer);
		}
	}

	/**
	 * The result of a check of the folder with the server.
	 */
	public void handleCommandResult(MailCommand command) {
		// A cancelled command or a status that is not OK changes nothing; the flag stays as it
		// was.
		if (!command.isCancelled() && ServerCommandBase.statusOK(command.getResult())) {
			// Set even when there is no ContentCallbacks to tell.
			mHasHeaders = true;
			if (mContentCallbacks != null) {
				mContentCallbacks.onContentOutdated();
			}
		}
	}
}
