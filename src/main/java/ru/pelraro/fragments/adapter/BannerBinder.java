/*
 * Base for objects that fill a banner view holder from one AdvertisingBanner. Subclasses must
 * implement bind; bindView, unbindView and prepare do nothing here and are hooks they can
 * override. The context, banner and statistic are fixed at construction, while the attached flag
 * is package-private state that subclasses read through isAttached.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Color;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingStatistic;

public abstract class BannerBinder {
    private final Context context;
    private final AdvertisingBanner banner;
    private boolean attached;
    private final AdvertisingStatistic statistic;

    protected BannerBinder(Context context, AdvertisingBanner advertisingBanner, AdvertisingStatistic statistic) {
        this.context = context;
        this.banner = advertisingBanner;
        this.statistic = statistic;
    }

    public <T extends BannersAdapter.BannerViewHolder> void bindView(T item) {
    }

    public <T extends BannersAdapter.BannerViewHolder> void unbindView(T item) {
    }

    public abstract <T extends BannersAdapter.BannerViewHolder> void bind(BannersAdapter.BannerViewBinder<T> listener, T item);

    public Context getContext() {
        return context;
    }

    public AdvertisingBanner getBanner() {
        return banner;
    }

    public AdvertisingStatistic getStatistic() {
        return statistic;
    }

    /**
     * Parses the banner's call-to-action colour string with Color.parseColor, which throws
     * IllegalArgumentException on a string it does not recognise, so a bad banner value fails
     * here.
     */
    protected int getCtaColor() {
        return Color.parseColor(getBanner().getCallToActionColor());
    }

    void prepare() {
    }

    void setAttached(boolean attached) {
        this.attached = attached;
    }

    boolean isAttached() {
        return attached;
    }
}
