/*
 * Implemented by the owner of the list; each call builds a listener bound to the one banner passed
 * in.
 */
package ru.pelraro.fragments.mailbox;

import android.view.View;

import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Gives the quick action that closes a banner of the mails list.
 */
public interface BannerCallbacks {

    View.OnClickListener createBannerCloseListener(AdvertisingBanner banner);
}
