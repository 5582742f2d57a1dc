/*
 * Delegate for install-type banners. It switches the row to its content state and fills it with
 * the banner's title, description and icon URL plus a fixed install label in the call-to-action
 * colour. The row takes clicks through its holder and is enabled only while the delegate is
 * attached, a flag BannersAdapter copies from its enabled setting.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingStatistic;

public class InstallBannerBinder extends BannerBinder {

    protected InstallBannerBinder(Context context, AdvertisingBanner banner, AdvertisingStatistic statistic) {
        super(context, banner, statistic);
    }

    @Override
    public <T extends BannersAdapter.BannerViewHolder> void bind(BannersAdapter.BannerViewBinder<T> bannerBinder, T holder) {
        bannerBinder.showContent(holder);
        final String label = getContext().getString(R.string.install);
        final int labelColor = getCtaColor();
        final String avatarUrl = getBanner().getIconUrl();
        holder.v.setOnClickListener(holder);
        holder.v.setEnabled(isAttached());
        bannerBinder.bindContent(holder, getBanner().getTitle(), getBanner().getDescription(), label, labelColor, avatarUrl);
    }
}
