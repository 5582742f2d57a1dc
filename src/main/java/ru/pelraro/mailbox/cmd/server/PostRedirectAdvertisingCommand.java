/*
 * Runs a TrackAdvertisingUrlCommand against a redirect target given by the caller instead of the
 * stored URL, and sends no session cookie.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.net.URLConnection;

import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Goes where a tracking URL redirected to, following any further redirects; its result stands for
 * the stored tracking URL, as a TrackAdvertisingUrlCommand's does.
 */
public class PostRedirectAdvertisingCommand extends TrackAdvertisingUrlCommand {

    public PostRedirectAdvertisingCommand(Context context, Params params) {
        super(context, params);
    }

    /**
     * Left empty so the request carries no Mpop cookie and cannot fail with BadSessionException
     * for want of a token.
     */
    @Override
    protected void setUpSession(URLConnection connection) {
    }

    public static class Params extends TrackAdvertisingUrlCommand.Params {
        private final String mRedirectUrl;

        public Params(MailboxContext mailboxContext, AdvertisingUrl url, String redirectUrl) {
            super(mailboxContext, url);
            mRedirectUrl = redirectUrl;
        }

        /**
         * Overrides the URL the parent command requests; the AdvertisingUrl is still passed up to
         * the parent params.
         */
        @Override
        String getRequestUrl() {
            return mRedirectUrl;
        }
    }
}
