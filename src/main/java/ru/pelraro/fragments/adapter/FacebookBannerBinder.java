/*
 * Binds a banner slot to a com.facebook.ads NativeAd and falls back to InstallBannerBinder's
 * binding when the ad reports an error. bind remembers the listener and holder, then does one of
 * three things: starts a new ad, fills the views from one already available, or replays the stored
 * error. The ad callbacks onError and a(Ad) later use the same remembered pair. unbindView clears
 * the pair for its own holder, after which a late a(Ad) does nothing and onError only records the
 * error. prepare can create the ad before any bind.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingFactory;
import ru.pelraro.mailbox.content.AdvertisingStatistic;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.Log.LogConfig;

@LogConfig(logLevel = Log.Level.D, logTag = "FacebookBannerBinder")
public class FacebookBannerBinder extends InstallBannerBinder implements AdListener {

    private static final Log LOG = Log.getLog(FacebookBannerBinder.class);

    private NativeAd nativeAd;
    private AdError adError;
    private BannersAdapter.BannerViewBinder<BannersAdapter.BannerViewHolder> listener;
    private BannersAdapter.BannerViewHolder item;

    public FacebookBannerBinder(Context context, AdvertisingBanner advertisingBanner, AdvertisingStatistic statistic) {
        super(context, advertisingBanner, statistic);
    }

    @Override
    public <T extends BannersAdapter.BannerViewHolder> void bind(
            BannersAdapter.BannerViewBinder<T> listener, T item) {
        // The unchecked cast stores the listener under the base holder type so that the callbacks
        // can hand it the stored holder.
        this.listener = (BannersAdapter.BannerViewBinder<BannersAdapter.BannerViewHolder>) listener;
        this.item = item;
        // If the ad exists but has neither result yet, nothing is done here, and the later
        // callback fills the stored holder.
        if (hasNoAd()) {
            final Context context = getContext();
            requestAd(context);
        } else if (isAdLoaded()) {
            a(nativeAd);
        } else if (hasAdError()) {
            onError(nativeAd, adError);
        }
    }

    private boolean hasAdError() {
        return adError != null;
    }

    private boolean isAdLoaded() {
        return nativeAd.b();
    }

    private boolean hasNoAd() {
        return nativeAd == null;
    }

    private void requestAd(Context context) {
        // Clears any click listener left from earlier content and shows the loading state before
        // the request starts.
        item.v.setOnClickListener(null);
        listener.showLoading(item);
        nativeAd = new NativeAd(context, context.getString(R.string.facebook_placement_id));
        nativeAd.setAdListener(this);
        nativeAd.a();
    }

    /**
     * Only the first error is stored and counted, so repeats and replays from bind insert no
     * further statistics. The base binding runs only while a listener and holder are stored.
     */
    @Override
    public void onError(Ad ad, AdError error) {
        if (adError == null) {
            adError = error;
            saveStatistic();
        }
        if (listener != null && item != null) {
            bindBase(listener, item);
        }
    }

    /**
     * Inserts a collection built from the statistic's external-provider error URL through the data
     * manager; the application context must be a MailApplication.
     */
    private void saveStatistic() {
        final MailApplication app = (MailApplication) getContext().getApplicationContext();
        final AdvertisingFactory factory = AdvertisingFactory.getInstance();
        final String errorUrl = getStatistic().getExternalProviderErrorUrl();
        app.getDataManager().insertAdvertisingStatistic(factory.createCollection(errorUrl));
    }

    private <T extends BannersAdapter.BannerViewHolder> void bindBase(
            BannersAdapter.BannerViewBinder<T> listener, T item) {
        super.bind(listener, item);
    }

    /**
     * Returns early once unbindView has cleared the pair. Otherwise it passes the ad's values, the
     * banner's CTA colour and the CTA text to bindContent, and registers item.v as the only
     * clickable view. The view is then enabled only if isAttached is true.
     */
    @Override
    public void a(Ad ad) {
        if (listener == null || item == null) {
            return;
        }
        listener.showContent(item);
        final String title = nativeAd.d();
        final String description = nativeAd.e();
        final String imageUrl = nativeAd.f();
        final int ctaColor = getCtaColor();
        final String ctaTitle = nativeAd.c().a();
        listener.bindContent(item, title, description, imageUrl, ctaColor, ctaTitle);

        List<View> clickableViews = new ArrayList<View>();
        clickableViews.add(item.v);
        nativeAd.registerViewForInteraction(item.v, clickableViews);
        item.v.setEnabled(isAttached());
    }

    @Override
    public void b(Ad ad) {
    }

    /**
     * Registers item.v again only when the ad exists and isAdLoaded holds.
     */
    @Override
    public <T extends BannersAdapter.BannerViewHolder> void bindView(T item) {
        if (nativeAd != null && isAdLoaded()) {
            nativeAd.registerViewForInteraction(item.v);
        }
    }

    /**
     * Acts only for the holder this binder last bound; unbinding any other holder leaves the
     * listener and the ad untouched.
     */
    @Override
    public <T extends BannersAdapter.BannerViewHolder> void unbindView(T item) {
        if (item.equals(this.item)) {
            listener = null;
            this.item = null;
            if (nativeAd != null) {
                nativeAd.g();
            }
        }
    }

    @Override
    void prepare() {
        // Creates the ad early. Afterwards bind no longer takes the request branch, so the
        // listener is set here.
        if (nativeAd == null) {
            nativeAd = new NativeAd(getContext(), getContext().getString(R.string.facebook_placement_id));
            nativeAd.setAdListener(this);
            nativeAd.a();
        }
    }

}
