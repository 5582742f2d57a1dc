/*
 * RecyclerView adapter for advertising banner rows, built on QuickActionAdapter so each row also
 * carries a close quick action. One BannerViewBinder holds the current layout style, chosen from
 * the avatar and snippet settings. It creates holders, finds their child views and switches rows
 * between loading and content, and it is rebuilt whenever either setting changes. Each banner's
 * content comes from its own BannerBinder delegate, created lazily from the banner's mediation
 * type and cached in delegates. The delegate is bound when a row is bound or attached and unbound
 * on detach or rebind. Banners arrive through setContent and are replaced only when the set
 * differs.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.BannerCallbacks;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.quickactions.QuickAction;
import ru.pelraro.fragments.view.quickactions.QuickActionAdapter;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingStatistic;
import ru.pelraro.util.bitmapfun.upgrade.BitmapLoadCallback;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "BannersAdapter")
public class BannersAdapter extends QuickActionAdapter {

	private static final Log LOG = Log.getLog(BannersAdapter.class);

	/**
	 * Rows in display order: adapter position i shows banners.get(i).
	 */
	private final List<AdvertisingBanner> banners = new ArrayList<AdvertisingBanner>();
	/**
	 * One delegate per banner, keyed by the banner's equals and hashCode. clearBanners and
	 * clearDelegates empty it, and getDelegate refills it on demand.
	 */
	private final Map<AdvertisingBanner, BannerBinder> delegates = new HashMap<AdvertisingBanner, BannerBinder>();
	/**
	 * Current layout strategy; it is null until the first observer registers, and every view-type,
	 * layout and holder call reads it.
	 */
	private BannerViewBinder binder;
	private BannerCallbacks mailboxCallback;
	private Callback clickListener;
	/**
	 * Copied into a delegate's attached flag on every getDelegate call.
	 */
	private boolean enabled = true;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // Only these two settings feed getBinderMode, so other keys leave the layout alone.
            // After the swap, getItemViewType returns the new binder's type, and the full refresh
            // makes RecyclerView build rows in the new layout.
            if ("prefs_key_appearance_avatar".equals(key) ||
                    "prefs_key_appearance_snippets".equals(key)) {

                binder = createBinder();
                BannersAdapter.this.notifyDataSetChanged();
            }
        }
    };
	private final Context context;

    @Override
    public RecyclerView.ViewHolder createQuickActionHolder(QuickActionView parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BannerViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((BannerViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachHolder((BannerViewHolder) holder);
    }

    /**
     * Stable ids come from the banners' own ids in getItemId, so rows keep their identity when
     * banners move.
     */
    public BannersAdapter(Context context) {
		super(context);
        this.context = context;
        setHasStableIds(true);
	}

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // The preference listener lives only while an observer, such as a RecyclerView using this
        // adapter, is registered. The binder is also rebuilt here so it matches the settings at
        // that moment.
        super.registerAdapterDataObserver(observer);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        binder = createBinder();
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    public void setMailboxCallback(BannerCallbacks mailboxCallback) {
		this.mailboxCallback = mailboxCallback;
	}

    public void setClickListener(Callback clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Throws IllegalStateException instead of returning -1, so callers may pass only a banner
     * currently in the list; the lookup uses equals.
     */
    public int indexOfBanner(AdvertisingBanner banner) {
        final int indexOf = getBanners().indexOf(banner);
        if (indexOf == -1) {
            throw new IllegalStateException("Banner : " + banner + " doesn't exist in  current dataSet ");
        }
        return indexOf;
    }

    // bit 0: avatars shown, bit 1: snippets shown
    private int getBinderMode() {
        // Worked example: avatars on and snippets off give 0 << 1 | 1 = 1, and both on give 3.
        final int avatarsFlag = BaseSettingsActivity.isAvatarsEnabled(getContext()) ?
                1 : 0;
        final int snippetsFlag = BaseSettingsActivity.isSnippetsEnabled(getContext()) ?
                1 :0;
        return  snippetsFlag << 1 | avatarsFlag;
    }

    protected BannerViewBinder<?> createAvatarsBinder() {
        return new AvatarsBannerBinder();
    }

    protected BannerViewBinder<?> createPlainBinder() {
        return new PlainBannerBinder();
    }

    protected BannerViewBinder<?> createSnippetsAvatarsBinder() {
        return new SnippetsAvatarsBannerBinder();
    }

    protected BannerViewBinder<?> createSnippetsBinder() {
        return new SnippetsBannerBinder();
    }

    protected BannerViewBinder<?> createBinder() {
        // Each flag is 0 or 1, so the mode is 0 to 3. The case numbers match each binder's
        // getViewType, so the item view type always equals the mode.
        switch (getBinderMode()) {
            case 0 :
                return createPlainBinder();
            case 1 :
                return createAvatarsBinder();
            case 3 :
                return createSnippetsAvatarsBinder();
            case 2 :
                return createSnippetsBinder();
            default :
                throw new IllegalArgumentException("wrong view type - " + getBinderMode());
        }
    }

    /**
     * Drops all delegates along with the banners, so a later refill creates fresh delegates even
     * for banners that come back.
     */
    public void clearBanners() {
		banners.clear();
        clearDelegates();
        notifyDataSetChanged();
	}

    public void clearDelegates() {
        delegates.clear();
    }

    /**
     * The argument is used as a position in banners. The call runs prepare on that banner's
     * delegate, creating the delegate first if needed.
     */
    public void refreshItem(int bannerId) {
        final BannerBinder delegate = getDelegate(getBanner(bannerId));
        delegate.prepare();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, the current binder's, so a settings change switches every
        // row at once.
        return binder.getViewType();
    }

    private View inflateItemView() {
        // Inflated with no root, so the view is not attached to any parent here.
        return LayoutInflater.from(getContext()).inflate(binder.getLayoutRes(), null);
    }

    @Override
    public View createItemView(ViewGroup parent, int viewType) {
        return inflateItemView();
    }

    public BannerViewHolder createHolder(QuickActionView parent, int viewType) {
        return createHolderWith(parent, binder);
    }

    private <T extends BannerViewHolder> T createHolderWith(ViewGroup parent, BannerViewBinder<T> targetBinder) {
        // The holder is created first so bindViews can store the child views it finds on it. Both
        // steps work on the same parent view, which the holder also takes as its click target.
        final T holder = targetBinder.createHolder(parent);
        targetBinder.bindViews(holder, parent);
        return holder;
    }

    @Override
    public long getItemId(int position) {
        return banners.get(position).getId();
    }

    @Override
    public QuickAction createQuickActions(int index, ActionProvider provider) {
        // Built per row from that row's banner. setMailboxCallback must have been called first,
        // since the close listener comes from it.
        return new ItemAction(buildActions(index), provider);
    }

    private List<ActionItem> buildActions(int index) {
        List<ActionItem> res = new ArrayList<ActionItem>();
        final AdvertisingBanner banner = getBanner(index);
        final View.OnClickListener action = mailboxCallback.createBannerCloseListener(banner);
        // The only action is a close action shown with the delete icon.
        final ActionItem closeBannerActionItem = new ActionItem(R.drawable.ic_action_delete_contrast, action);
        res.add(closeBannerActionItem);
        return res;
    }

    @Override
    public int getItemCount() {
        return getBanners().size();
    }

    public List<AdvertisingBanner> getBanners() {
        return banners;
    }

    public void bindHolder(BannerViewHolder holder, int position) {
        // A recycled holder may still be registered with the delegate of the banner it showed
        // before. It is therefore unbound from every delegate before the new banner's delegate
        // takes it.
        detachFromAll(holder);
        super.onBindViewHolder(holder, position);
        // Goes through bindBanner, which gets or creates the banner's delegate and lets it fill
        // the holder through this binder.
        bindWithBinder(holder, getBanner(position), binder);
    }

    public void attachHolder(BannerViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Uses the holder's stored view type as the banner position and binds that banner's
        // delegate to the holder while the row is on screen.
        bindDelegate(holder, getBanner(holder.getViewType()));
    }

    public void detachHolder(BannerViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // A row still on screen when clearBanners ran has no banner and no delegate left.
        if (holder.getViewType() < banners.size()) {
            unbindDelegate(holder, getBanner(holder.getViewType()));
        }
    }

    public AdvertisingBanner getBanner(int position) {
        return banners.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getBanner(position);
    }

    protected <T extends BannerViewHolder> void bindWithBinder(T holder, AdvertisingBanner banner, BannerViewBinder<T> targetBinder) {
        targetBinder.bindBanner(holder, banner);
    }

    protected <T extends BannerViewHolder> void bindDelegate(T holder, AdvertisingBanner banner) {
        getDelegate(banner).bindView(holder);
    }

    protected <T extends BannerViewHolder> void unbindDelegate(T holder, AdvertisingBanner banner) {
        getDelegate(banner).unbindView(holder);
    }

    private boolean sameBanners(AdvertisingContent content) {
        // A two-way containsAll compares the lists as sets, ignoring order and repeats. Example:
        // current A, B and new B, A count as the same, so nothing is replaced and the order stays
        // A, B.
        return getBanners().containsAll(content.getBanners()) && content.getBanners().containsAll(getBanners());
    }

	public void setContent(AdvertisingContent content) {
		// Null content is rejected outright rather than treated as empty.
		if (content == null) {
			throw new IllegalArgumentException("Invalid arguments. Ads content == null");
		}
        // When the sets differ, the whole list and every delegate are dropped, then the new
        // banners are added in their given order.
        if (!sameBanners(content)) {
            clearBanners();
            getBanners().addAll(content.getBanners());
        }
	}

    protected Context getContext() {
        return context;
    }

    private <T extends BannerViewHolder> void detachFromAll(T holder) {
        // Walks every cached delegate, so the cost grows with the number of banners seen since the
        // last clear.
        for (BannerBinder delegate : delegates.values()) {
            delegate.unbindView(holder);
        }
    }

    private BannerBinder getDelegate(AdvertisingBanner banner) {
        BannerBinder delegate = delegates.get(banner);
        if (delegate == null) {
            // The factory comes from the banner's mediation type, so each mediation kind supplies
            // its own delegate. The statistic is taken from the banner's parent content.
            final BannerMediationType.BannersBinderFactory binderFactory = banner.getMediation(getContext()).getBinderFactory();
            final AdvertisingStatistic statistic = banner.getAdvertisingContent().getAdvertisingStatistic();
            delegate = binderFactory.createBinder(getContext(), banner, statistic);
            delegates.put(banner, delegate);
        }
        // Runs on cache hits too, so a change made with setEnabledFlag reaches a delegate the next
        // time it is looked up.
        delegate.setAttached(isEnabled());
        return delegate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Neither notifies nor touches cached delegates; the flag takes effect at the next getDelegate
     * call.
     */
    public void setEnabledFlag(boolean flag) {

        enabled = flag;
    }

    /**
     * Layout strategy for one combination of the avatar and snippet settings. It supplies the view
     * type, layout and holder class and finds the shared child views. It is also the view API a
     * delegate calls to fill a row or show loading or content.
     */
    abstract class BannerViewBinder<T extends BannerViewHolder> {

        protected void bindViews(T holder, View parent) {
            holder.subjectView = (TextView) parent.findViewById(R.id.subject);
            holder.snippetView = (TextView) parent.findViewById(R.id.snippet);
            holder.installButton = (Button) parent.findViewById(R.id.install);
            holder.progressBar = (ProgressBar) parent.findViewById(R.id.progress_bar);
            holder.labelView = parent.findViewById(R.id.label);
        }

        protected final void bindBanner(T viewHolder, AdvertisingBanner banner) {
            // Final so that filling always runs through the delegate. The binder passes itself so
            // the delegate can call back into bindContent and the show methods.
            getDelegate(banner).bind(this, viewHolder);
        }

        /**
         * The base version ignores avatarUrl; only the avatar binders load it.
         */
        public void bindContent(T holder, String title, String snippet, String label, int labelColor, String avatarUrl) {
            holder.subjectView.setText(title);
            holder.snippetView.setText(snippet);
            holder.installButton.setText(label);
            holder.installButton.setTextColor(labelColor);
        }

        /**
         * INVISIBLE rather than GONE keeps each view's space in the layout, so the row keeps its
         * size while the progress bar shows.
         */
        public void showLoading(T holder) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.labelView.setVisibility(View.INVISIBLE);
            holder.subjectView.setVisibility(View.INVISIBLE);
            holder.snippetView.setVisibility(View.INVISIBLE);
            holder.installButton.setVisibility(View.INVISIBLE);
        }

        public void showContent(T holder) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.labelView.setVisibility(View.VISIBLE);
            holder.subjectView.setVisibility(View.VISIBLE);
            holder.snippetView.setVisibility(View.VISIBLE);
            holder.installButton.setVisibility(View.VISIBLE);
        }

        protected abstract int getViewType();
        protected abstract int getLayoutRes();
        protected abstract T createHolder(ViewGroup parent);
    }

    /**
     * Row holder that keeps the child views found by bindViews and forwards clicks on the row to
     * the adapter's click callback.
     */
    public static class BannerViewHolder extends QuickActionAdapter.QuickActionViewHolder
            implements View.OnClickListener, AdapterItem {

        TextView subjectView;
        TextView snippetView;
        Button installButton;
        ProgressBar progressBar;
        View labelView;
        /**
         * Set through setViewType from AdapterItem; attachHolder and detachHolder read it as the
         * banner position.
         */
        int viewType;
        /**
         * Captured when the holder is made, so setClickListener on the adapter affects only
         * holders created afterwards.
         */
        final Callback clickListener;

        public BannerViewHolder(ViewGroup parent, Callback clickListener) {
            super(parent);
            this.clickListener = clickListener;
            parent.setOnClickListener(this);
        }

        public int getViewType() {
            return viewType;
        }

        @Override
        public void setViewType(int viewType) {
            this.viewType = viewType;
        }

        @Override
        public void onClick(View v) {
            clickListener.invoke(this);
        }
    }

    public static class BannerCheckboxViewHolder extends BannerViewHolder {

        /**
         * Avatar image; only the avatar layouts have this view.
         */
        ImageView checkbox;

        public BannerCheckboxViewHolder(ViewGroup parent, Callback clickListener) {
            super(parent, clickListener);
        }
    }

    /**
     * Adds the avatar image, found under the checkbox id, to the shared views. It loads the image
     * from the given URL on each content bind and shows or hides it with the rest of the row.
     */
    private abstract class AvatarBannerBinder<T extends BannerCheckboxViewHolder> extends BannerViewBinder<T> {

        @Override
        protected void bindViews(T holder, View parent) {
            super.bindViews(holder, parent);
            holder.checkbox = (ImageView) parent.findViewById(R.id.checkbox);
        }

        @Override
        public void bindContent(T holder, String title, String snippet, String label, int labelColor, String avatarUrl) {
            super.bindContent(holder, title, snippet, label, labelColor, avatarUrl);
            loadAvatar(getContext(), holder, avatarUrl);
        }

        private void loadAvatar(Context context, T holder, String avatarUrl) {
            final MailApplication app = ((MailApplication) context.getApplicationContext());
            // Requests the image at the view's current height; a BitmapLoadCallback on the same
            // view receives the result.
            app.getImageLoader().loadImage(context,
                    new BitmapLoadCallback(holder.checkbox),
                    avatarUrl,
                    holder.checkbox.getHeight());
        }

        @Override
        public void showContent(T holder) {
            super.showContent(holder);
            holder.checkbox.setVisibility(View.VISIBLE);
        }

        @Override
        public void showLoading(T holder) {
            super.showLoading(holder);
            holder.checkbox.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Avatars without snippets: mode and view type 1.
     */
    private class AvatarsBannerBinder extends AvatarBannerBinder<BannerCheckboxViewHolder> {

        @Override
        protected BannerCheckboxViewHolder createHolder(ViewGroup parent) {
            return createAvatarHolder(parent);
        }

        @Override
        protected int getViewType() {
            return 1;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner_avatars;
        }

        protected BannerCheckboxViewHolder createAvatarHolder(ViewGroup parent) {
            return new BannerCheckboxViewHolder(parent, clickListener);
        }
    }

    /**
     * No avatar and no snippets: mode and view type 0, with the plain holder.
     */
    private class PlainBannerBinder extends BannerViewBinder<BannerViewHolder> {

        @Override
        protected int getViewType() {
            return 0;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner;
        }

        @Override
        protected BannerViewHolder createHolder(ViewGroup parent) {
            return new BannerViewHolder(parent, clickListener);
        }
    }

    /**
     * Avatars with snippets: mode and view type 3.
     */
    private class SnippetsAvatarsBannerBinder extends AvatarBannerBinder<BannerCheckboxViewHolder> {

        protected BannerCheckboxViewHolder createAvatarHolder(ViewGroup parent) {
            return new BannerCheckboxViewHolder(parent, clickListener);
        }

        @Override
        protected BannerCheckboxViewHolder createHolder(ViewGroup parent) {
            return createAvatarHolder(parent);
        }

        @Override
        protected int getViewType() {
            return 3;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner_snippets_avatars;
        }
    }

    /**
     * Snippets without avatars: mode and view type 2, with the plain holder.
     */
    private class SnippetsBannerBinder extends BannerViewBinder<BannerViewHolder> {

        @Override
        protected int getViewType() {
            return 2;
        }

        @Override
        protected int getLayoutRes() {
            return R.layout.mail_list_banner_snippets;
        }

        @Override
        protected BannerViewHolder createHolder(ViewGroup parent) {
            return new BannerViewHolder(parent, clickListener);
        }
    }
}
