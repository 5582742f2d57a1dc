/*
 * Tracks one stored ad URL by requesting it once. Params holds the AdvertisingUrl, TrackingHost
 * turns it into the request URI with nothing appended, and setUpSession stops the connection from
 * following redirects. The custom delegate sorts the status codes that reach its error path, and
 * onExecute replaces every other outcome. Whatever comes back carries a TrackingResult, so a
 * caller can always tell which stored URL was tracked.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import ru.pelraro.PreferenceHostProvider;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends one stored ad tracking URL as it is, without the common parameters or a signature, and
 * does not follow a redirect: HTTP 2xx gives a FilterResponse, a redirect a RedirectResponse that
 * tells where it points, anything else (a failed request too) an ErrorResult. Each carries a
 * TrackingResult with the stored URL.
 */
public class TrackAdvertisingUrlCommand extends ServerCommandAdapter<TrackAdvertisingUrlCommand.Params, TrackAdvertisingUrlCommand.TrackingResult> {

    public TrackAdvertisingUrlCommand(Context context, Params params) {
        // The host is made from the params' URL before anything runs, so params and its
        // AdvertisingUrl must not be null.
        super(context, params, new TrackingHost(context, params.getRequestUrl()));
    }

    @Override
    protected CommandResult<?> onExecute() {
        CommandResult<?> result = super.onExecute();
        // Any detail of the replaced result is dropped; the ErrorResult keeps only the stored URL
        // and a null redirect.
        return statusOK(result) || statusRedirect(result) ? result
                : new CommandResult.ErrorResult<>(new TrackingResult(getParams().mUrl, null));
    }

    /**
     * Without this, the connection would follow a 3xx by itself, and the Location header would
     * never reach the delegate's onError. The cast holds for http and https URLs, whose
     * connections are HttpURLConnection.
     */
    @Override
    protected void setUpSession(URLConnection connection) {
        ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
    }

    @Override
    protected TrackingResult onPostExecuteRequest(Response response) {
        // A plain success has no redirect, so the second field is null.
        return new TrackingResult(getParams().mUrl, null);
    }

    @Override
    protected Delegate getCustomDelegate() {
        // Only onError is replaced; the rest of the default handling stays.
        return new DefaultDelegate() {
            @Override
            CommandResult<?> onError(Response response) {
                // Read before the status is checked; for a 2xx it is simply unused.
                String location = getConnection().getHeaderField("Location");
                // A status of 204 gives 204 / 100 == 2, so any 2xx that arrives here is still
                // treated as a success and parsed by handleResponse.
                if (response.getResponseCode() / 100 == 2) {
                    return handleResponse(response);
                }
                // A 302 with a Location gives a RedirectResponse holding that target. A 3xx
                // without Location, such as 304, falls through to the default error handling.
                if (response.getResponseCode() / 100 == 3 && location != null) {
                    return new CommandResult.RedirectResponse<>(new TrackingResult(getParams().mUrl, location));
                }
                return super.onError(response);
            }
        };
    }

    public static class Params extends MailboxContextHolder {
        private final AdvertisingUrl mUrl;

        public Params(MailboxContext mailboxContext, AdvertisingUrl url) {
            super(mailboxContext);
            mUrl = url;
        }

        /**
         * Where the request goes.
         */
        String getRequestUrl() {
            return mUrl.getUrl();
        }
    }

    public static class TrackingResult {
        private final AdvertisingUrl mUrl;
        /**
         * Null unless the reply was a redirect with a Location header.
         */
        private final String mRedirectUrl;

        public TrackingResult(AdvertisingUrl url, String redirectUrl) {
            mUrl = url;
            mRedirectUrl = redirectUrl;
        }

        public AdvertisingUrl getUrl() {
            return mUrl;
        }

        public String getRedirectUrl() {
            return mRedirectUrl;
        }
    }

    /**
     * The request URL itself, sent with the app's user agent and nothing added.
     */
    private static class TrackingHost extends PreferenceHostProvider {
        private final String mUrl;

        TrackingHost(Context context, String url) {
            // buildBaseUri below replaces the base URI, so the preference key and the default
            // scheme and host given here do not shape the request URI.
            super(context, "new_mail_api", R.string.new_mail_api_default_scheme, R.string.new_mail_api_default_host);
            mUrl = url;
        }

        @Override
        public Uri.Builder buildBaseUri() {
            // The whole stored URL, query included, becomes the request URI; Uri.parse does not
            // validate it.
            return Uri.parse(mUrl).buildUpon();
        }

        /**
         * Empty, so the base provider's common parameters are never appended.
         */
        @Override
        public void appendParams(Uri.Builder uri) {
        }

        /**
         * Empty, so no signature is added and the stored URL is sent exactly as stored.
         */
        @Override
        public void appendSignature(Uri.Builder uri, Signature signature) {
        }
    }
}
