/*
 * Maps each mediation type to the factory that builds its BannerBinder: DEFAULT yields an
 * InstallBannerBinder and FACEBOOK a FacebookBannerBinder. A caller picks the constant, takes
 * getBinderFactory and calls createBinder with the context, banner and statistic, getting a new
 * binder on every call. The factories keep no state, and their interface extends Serializable, so
 * a factory can be held inside a serialized object.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import java.io.Serializable;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingStatistic;

public enum BannerMediationType {
    DEFAULT(new DefaultBinderFactory()),
    FACEBOOK(new FacebookBinderFactory());

    private final BannersBinderFactory binderFactory;

    BannerMediationType(BannersBinderFactory binderFactory) {
        this.binderFactory = binderFactory;
    }

    public BannersBinderFactory getBinderFactory() {
        return binderFactory;
    }

    /**
     * Both implementations here pass all three arguments straight to the binder's constructor and
     * share nothing between the binders they create.
     */
    public static interface BannersBinderFactory extends Serializable {
        BannerBinder createBinder(Context context, AdvertisingBanner advertisingBanner, AdvertisingStatistic advertisingStatistic);
    }

    private static class FacebookBinderFactory implements BannersBinderFactory {

        @Override
        public BannerBinder createBinder(Context context, AdvertisingBanner advertisingBanner, AdvertisingStatistic advertisingStatistic) {
            return createFacebookBinder(context, advertisingBanner, advertisingStatistic);
        }

        /**
         * Returns the concrete FacebookBannerBinder type; createBinder delegates here and widens
         * the result to BannerBinder.
         */
        public FacebookBannerBinder createFacebookBinder(Context context, AdvertisingBanner advertisingBanner, AdvertisingStatistic advertisingStatistic) {
            return new FacebookBannerBinder(context, advertisingBanner, advertisingStatistic);
        }
    }

    private static class DefaultBinderFactory implements BannersBinderFactory {

        @Override
        public BannerBinder createBinder(Context context, AdvertisingBanner advertisingBanner, AdvertisingStatistic advertisingStatistic) {
            return createDefaultBinder(context, advertisingBanner, advertisingStatistic);
        }

        /**
         * Returns the concrete InstallBannerBinder type; createBinder delegates here and widens
         * the result to BannerBinder.
         */
        public InstallBannerBinder createDefaultBinder(Context context, AdvertisingBanner advertisingBanner, AdvertisingStatistic advertisingStatistic) {
            return new InstallBannerBinder(context, advertisingBanner, advertisingStatistic);
        }

    }
}
