/*
 * The base for one folder's list controller. The constructor takes the data manager from the
 * application and uses the activity as the error delegate. Subclasses build their adapters and
 * call setAdapters before showMessages is used. The store observer is registered with the data
 * manager only while an outside observer is set. Each change goes first to onStoreChanged, then to
 * that observer.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.mailbox.MailboxCallbacks;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.OnStartLoadingMessage;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * The list of one folder on the main screen: its mails adapter, the banners among them and the
 * endless footer, set on the recycler view. While an observer is registered it watches the local
 * store and passes its changes on. The context must be the activity, which takes refused accesses.
 */
public abstract class MailListController {

    private final Context mContext;
    private final long mFolderId;
    private final RecyclerView mList;
    private final MailboxCallbacks mCallbacks;
    private final OnStartLoadingMessage mLoadingListener;
    private final CommonDataManager mDataManager;
    private final AccessCallBackHolder mAccessCallBackHolder;
    private final BannersAdapter mBannersAdapter;
    private BaseMailMessagesAdapter mMailsAdapter;
    private EndlessAdapter mEndlessAdapter;
    private ResourceObserver mListener;

    /**
     * Watches the folder list and the message list and item content types; it is registered only
     * through registerObserver.
     */
    private final ResourceObserver mStoreObserver = new ResourceObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message") {
        @Override
        public void onChanged() {
            // The subclass hook runs first, so the outside listener sees the subclass's state
            // already updated.
            onStoreChanged();
            if (mListener != null) {
                mListener.onChanged();
            }
        }
    };

    protected MailListController(Context context, long folderId, RecyclerView list, MailboxCallbacks callbacks,
                                 OnStartLoadingMessage loadingListener) {
        mContext = context;
        mFolderId = folderId;
        mList = list;
        mCallbacks = callbacks;
        mLoadingListener = loadingListener;
        // The application context must be a MailApplication, otherwise the cast throws
        // ClassCastException.
        mDataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
        // The context itself must be an AccessibilityErrorDelegate or the cast throws; the holder
        // starts with no callback.
        mAccessCallBackHolder = new AccessCallBackHolder((AccessibilityErrorDelegate) context, null);
        // Made once and shared by every wrapper createWrapper builds.
        mBannersAdapter = new BannersAdapter(context);
    }

    /**
     * Subclasses hand over their adapters once made; the endless one goes on the list.
     */
    protected void setAdapters(BaseMailMessagesAdapter mailsAdapter, EndlessAdapter endlessAdapter) {
        mMailsAdapter = mailsAdapter;
        mEndlessAdapter = endlessAdapter;
        // Only the endless adapter is set on the recycler view; the mails adapter sits inside it.
        mList.setAdapter(endlessAdapter);
    }

    @SuppressWarnings("unchecked")
    protected BannersAdapterWrapper createWrapper(BaseMailMessagesAdapter mailsAdapter) {
        return new BannersAdapterWrapper(mailsAdapter, mBannersAdapter);
    }

    /**
     * Shows the folder's mails again, as they are now.
     */
    public abstract void requestRefreshAction();

    /**
     * The user asked for the folder to be refreshed.
     */
    public abstract void requestRefreshActionManual();

    /**
     * The user acted on mails of the folder.
     */
    public abstract void requestUpdateAction();

    /**
     * The local store changed.
     */
    protected void onStoreChanged() {
    }

    public String buildEditModeTitle(int messagesCount, int selectedCount) {
        // Selected count first, then total; example: 3 of 20 mails.
        return mContext.getString(R.string.edit_mode_title, selectedCount, messagesCount);
    }

    public void registerObserver(ResourceObserver observer) {
        // The store observer is registered only when there was no listener. A second call just
        // replaces the listener, so the store observer is never registered twice.
        if (mListener == null) {
            mDataManager.registerObserver(mStoreObserver);
        }
        mListener = observer;
    }

    public void unregisterObserver(ResourceObserver observer) {
        // Only the current listener can unregister; a replaced one is ignored, so the newer
        // listener keeps receiving changes.
        if (mListener == observer) {
            mDataManager.unregisterObserver(mStoreObserver);
            mListener = null;
        }
    }

    /**
     * Puts the given mails in the list, with the banner positions worked out over them.
     */
    protected void showMessages(List<MailMessage> messages) {
        // Ids go to the banners wrapper, which must be what the endless adapter wraps, before the
        // messages reach the mails adapter.
        List<String> ids = new ArrayList<String>();
        for (MailMessage message : messages) {
            ids.add(message.getId());
        }
        ((BannersAdapterWrapper) mEndlessAdapter.getWrappedAdapter()).setIds(ids);
        mMailsAdapter.setMessages(messages);
    }

    public BaseMailMessagesAdapter getMailsAdapter() {
        return mMailsAdapter;
    }

    public BannersAdapter getBannersAdapter() {
        return mBannersAdapter;
    }

    public EndlessAdapter getEndlessAdapter() {
        return mEndlessAdapter;
    }

    protected Context getContext() {
        return mContext;
    }

    protected long getFolderId() {
        return mFolderId;
    }

    protected MailboxCallbacks getCallbacks() {
        return mCallbacks;
    }

    protected OnStartLoadingMessage getLoadingListener() {
        return mLoadingListener;
    }

    protected CommonDataManager getDataManager() {
        return mDataManager;
    }

    protected AccessCallBackHolder getAccessCallBackHolder() {
        return mAccessCallBackHolder;
    }
}
