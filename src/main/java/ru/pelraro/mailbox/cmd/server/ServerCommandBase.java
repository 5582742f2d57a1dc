/*
 * Runs one request as a fixed sequence of hooks. The URL is built from the host provider, the path
 * segments, the host parameters, onAppendParams and onPrepareUrl, and is then signed. The
 * connection gets the user agent, setUpSession's cookie and an optional createEntity body, and
 * reading the status code sends it. A ResponseProcessor chosen by the Authorization annotation
 * then calls one method of the Delegate from getCustomDelegate, and DefaultDelegate hands
 * successful replies to onPostExecuteRequest. Checked exceptions are mapped to results inside
 * onExecute.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.PreferenceHostProvider;
import ru.pelraro.UriSignature;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * One HTTP request to a server. The URL is the host of {@link ServerHost} (the mail API when
 * absent) with the segments of {@link UrlPath}, the host's common parameters, what onPrepareUrl
 * adds and the signature. The account's session token goes in the cookie "Mpop". The reply is read
 * by the processor of the command's {@link Authorization} into a CommandResult: FilterResponse
 * with what onPostExecuteRequest made of it, AccessDeniedResult (data: the login) when the account
 * has no session or the server refused it, ErrorResult (data: the folder id) when the folder needs
 * its password, ServerErrorResponse with the reply text for other refusals, RetryResult for HTTP
 * 5xx, TimeoutResult or AuthResult when the request fails.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "ServerCommandBase")
@ExecutionPool(pool = ExecutionPool.Pool.NETWORK)
public abstract class ServerCommandBase<P, T> extends MailCommand<P, CommandResult<?>> {

    private static final Log LOG = Log.getLog(ServerCommandBase.class);

    /**
     * Account and token types used for every AccountManager lookup here: peeking the session token
     * and flagging an unauthorized account.
     */
    public static final String ACCOUNT_TYPE = "com.my.mail";
    public static final String TOKEN_TYPE = "ru.pelraro.mpop.token";

    protected final Context mContext;
    private final HostProvider mHostProvider;
    /**
     * Volatile so another thread calling getConnection sees the current connection; it is set
     * before the request goes out and keeps the last connection after disconnect.
     */
    private volatile HttpURLConnection mConnection;
    /**
     * False unless a subclass calls setNotifyAuthFailure; read only by
     * DefaultDelegate.onAuthorizationRequired.
     */
    private boolean mNotifyAuthFailure;

    public ServerCommandBase(Context context, P params) {
        this(context, params, null);
    }

    /**
     * Host choice: an explicit provider wins, then a ServerHost annotation, which subclasses
     * inherit, then the mail API defaults.
     */
    public ServerCommandBase(Context context, P params, HostProvider hostProvider) {
        super(params);
        mContext = context;
        ServerHost host = getClass().getAnnotation(ServerHost.class);
        mHostProvider = hostProvider != null ? hostProvider : host != null
                ? new PreferenceHostProvider(context, host.key(), host.defaultScheme(), host.defaultHost())
                : new PreferenceHostProvider(context, "new_mail_api", R.string.new_mail_api_default_scheme, R.string.new_mail_api_default_host);
    }

    public static boolean statusOK(Object result) {
        return result instanceof CommandResult.FilterResponse;
    }

    public static boolean statusRedirect(Object result) {
        return result instanceof CommandResult.RedirectResponse;
    }

    /**
     * What onPostExecuteRequest made of the reply, or null when the result is no success.
     */
    @SuppressWarnings("unchecked")
    public T getOkData(CommandResult<?> result) {
        // The cast holds only for results this command produced; a FilterResponse from another
        // command can give the caller a ClassCastException.
        return statusOK(result) ? (T) result.getData() : null;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The context of the params when they are a MailboxContextHolder, else null.
     */
    public MailboxContext getMailboxContext() {
        return getParams() instanceof MailboxContextHolder ? ((MailboxContextHolder) getParams()).getMailboxContext() : null;
    }

    protected HttpURLConnection getConnection() {
        return mConnection;
    }

    /**
     * When set, a refused session also marks the account unauthorized in AccountManager.
     */
    protected void setNotifyAuthFailure(boolean notifyAuthFailure) {
        mNotifyAuthFailure = notifyAuthFailure;
    }

    @Override
    protected CommandResult<?> onExecute() {
        // Created before the try so the BadSessionException handler can call the same delegate.
        Delegate delegate = getCustomDelegate();
        try {
            Uri.Builder builder = mHostProvider.buildBaseUri();
            UrlPath path = getClass().getAnnotation(UrlPath.class);
            // Without UrlPath the request goes to the base URI with no extra segments.
            for (String segment : path == null ? new String[0] : path.pathSegments()) {
                builder.appendPath(segment);
            }
            // Order matters: host parameters come first, then the command's own, then
            // onPrepareUrl, which may add more or throw BadSessionException before any connection
            // is opened.
            mHostProvider.appendParams(builder);
            onAppendParams(builder);
            Uri uri = onPrepareUrl(builder);
            // The signature covers the full unsigned URI and is appended to a copy, so nothing may
            // be added to the query after this point.
            Uri.Builder signed = uri.buildUpon();
            mHostProvider.appendSignature(signed, new UriSignature(uri));
            HttpURLConnection connection = (HttpURLConnection) new URL(signed.build().toString()).openConnection();
            mConnection = connection;
            try {
                connection.setRequestProperty("User-Agent", mHostProvider.getUserAgent());
                // Headers must be set before the body is written, since HttpURLConnection rejects
                // request properties once connected.
                setUpSession(connection);
                HttpEntity entity = createEntity();
                // Without an entity the connection keeps its default GET method.
                if (entity != null) {
                    connection.setRequestMethod("POST");
                    writeEntity(connection, entity);
                }
                // Reading the status code in the Response constructor is what sends the request
                // and waits for the reply.
                Response response = new Response(connection);
                Authorization authorization = getClass().getAnnotation(Authorization.class);
                // A command without Authorization gets a PlainResponseProcessor that treats 403 as
                // an ordinary error.
                return getResponseProcessor(response, authorization == null ? null : authorization.api(), delegate).process();
            } finally {
                // Disconnect runs only after process() returns, so reading the reply text and
                // onPostExecuteRequest's parsing both happen before it.
                connection.disconnect();
            }
        } catch (BadSessionException e) {
            // A missing token from setUpSession or a refusal from onPrepareUrl becomes the
            // delegate's authorization result; no request has been sent at that point.
            return delegate.onAuthorizationRequired();
        } catch (SocketTimeoutException e) {
            return new CommandResult.TimeoutResult<>();
        } catch (IOException e) {
            LOG.info("request failed", e);
            // Any other I/O failure, including an unreachable host or a failed body write, becomes
            // an AuthResult carrying the exception.
            return new CommandResult.AuthResult<>(e);
        }
    }

    /**
     * Adds the command's own request parameters before onPrepareUrl.
     */
    protected void onAppendParams(Uri.Builder builder) {
    }

    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder.build();
    }

    /**
     * Sends the account's session token; an account without one has to sign in first.
     */
    protected void setUpSession(URLConnection connection) throws BadSessionException {
        // Commands whose params carry no mailbox context send no cookie and never fail here.
        MailboxContext mailboxContext = getMailboxContext();
        if (mailboxContext != null) {
            // peekAuthToken only reads the cached token and never prompts, so an account without a
            // stored token yields null.
            String token = AccountManager.get(mContext).peekAuthToken(new Account(mailboxContext.getProfile().getLogin(), ACCOUNT_TYPE), TOKEN_TYPE);
            if (token == null) {
                throw new BadSessionException();
            }
            connection.setRequestProperty("Cookie", "Mpop=" + token);
        }
    }

    /**
     * The form body to POST, or null for a GET.
     */
    protected HttpEntity createEntity() throws IOException {
        return null;
    }

    /**
     * Turns on output, copies the entity's Content-Type header (the form type for a
     * UrlEncodedFormEntity) and streams the body; the stream is closed even when writing fails.
     */
    protected void writeEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
        connection.setDoOutput(true);
        if (entity.getContentType() != null) {
            connection.setRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
        }
        OutputStream out = getOutputStream(connection);
        try {
            entity.writeTo(out);
        } finally {
            out.close();
        }
    }

    /**
     * Hook that lets a subclass wrap or replace the stream the body is written to.
     */
    protected OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    /**
     * Package-private; the annotation's Authenticator supplies the processor, and without one the
     * HTTP code alone decides.
     */
    ResponseProcessor getResponseProcessor(Response response, Authorization.Authenticator authenticator, Delegate delegate) {
        return authenticator == null ? new PlainResponseProcessor(response, delegate, false)
                : authenticator.getResponseProcessor(response, delegate);
    }

    /**
     * Returns a fresh DefaultDelegate for each execution; override it to map replies to other
     * results.
     */
    protected Delegate getCustomDelegate() {
        return new DefaultDelegate();
    }

    /**
     * Turns a successful reply into the command's data.
     */
    protected abstract T onPostExecuteRequest(Response response) throws PostExecuteException;

    /**
     * Who lacks authorization: the login of the command's account.
     */
    protected String getNoAuthInfo() {
        // Null without a mailbox context, and in that case onAuthorizationRequired flags no
        // account.
        return getMailboxContext() == null ? null : getMailboxContext().getProfile().getLogin();
    }

    /**
     * The folder a folder-password refusal is about.
     */
    protected long getFolderId() {
        // 0 when there is no mailbox context.
        return getMailboxContext() == null ? 0 : getMailboxContext().getFolderId();
    }

    /**
     * A reply: its HTTP code at once, its text once read.
     */
    public static class Response {
        private final HttpURLConnection mConnection;
        private final int mResponseCode;
        private String mResponseString;

        Response(HttpURLConnection connection) throws IOException {
            mConnection = connection;
            // Reading the code here sends the request; an IOException or a timeout propagates to
            // onExecute.
            mResponseCode = connection.getResponseCode();
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        /**
         * Reads the body as UTF-8 text, once; an unreadable body reads as "".
         */
        public void readResponse() {
            if (mResponseString != null) {
                return;
            }
            // Set to "" first, so a failed read leaves "" and a later call does not try again.
            mResponseString = "";
            try {
                // HttpURLConnection serves the body of 4xx and 5xx replies only through
                // getErrorStream, which may be null when there is no body.
                InputStream in = mResponseCode >= 400 ? mConnection.getErrorStream() : mConnection.getInputStream();
                if (in != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    // Decoded as UTF-8 whatever charset the reply declares.
                    mResponseString = out.toString("UTF-8");
                }
            } catch (IOException e) {
                LOG.info("reply not read", e);
            }
        }

        public String getResponseString() {
            return mResponseString;
        }
    }

    /**
     * Turns each kind of reply into the command's result.
     */
    public abstract static class Delegate {

        /**
         * The reply's status as a decimal string: "status" of an api reply, "-1" if it has none.
         */
        public String transformResponse(String response) {
            try {
                // {"status": 200} gives "200"; text that is not JSON, or that lacks an integer
                // "status", gives "-1".
                return String.valueOf(new JSONObject(response).getInt("status"));
            } catch (JSONException e) {
                return "-1";
            }
        }

        /**
         * These methods are package-private, so a concrete Delegate can only be written in this
         * package.
         */
        abstract CommandResult<?> handleResponse(Response response);

        abstract CommandResult<?> onError(Response response);

        abstract CommandResult<?> onFolderAccessDenied();

        abstract CommandResult<?> onAuthorizationRequired();
    }

    /**
     * An inner class so it can reach onPostExecuteRequest, getFolderId, getNoAuthInfo and
     * mNotifyAuthFailure of its command.
     */
    public class DefaultDelegate extends Delegate {

        @Override
        CommandResult<?> handleResponse(Response response) {
            try {
                // Only PostExecuteException is caught; other runtime exceptions from parsing leave
                // onExecute.
                return new CommandResult.FilterResponse<>(onPostExecuteRequest(response));
            } catch (PostExecuteException e) {
                LOG.info("reply not understood", e);
                // A reply that cannot be parsed gets the same AuthResult type as a failed
                // connection.
                return new CommandResult.AuthResult<>(e);
            }
        }

        @Override
        CommandResult<?> onError(Response response) {
            // Any 5xx asks for a retry without reading the body; other codes, such as 404 or a 204
            // that reached here, carry the reply text.
            if (response.getResponseCode() >= 500) {
                return new CommandResult.RetryResult<>();
            }
            response.readResponse();
            return new CommandResult.ServerErrorResponse<>(response.getResponseString());
        }

        @Override
        CommandResult<?> onFolderAccessDenied() {
            return new CommandResult.ErrorResult<>(getFolderId());
        }

        @Override
        CommandResult<?> onAuthorizationRequired() {
            // The account is flagged only when the command opted in and knows its login; the
            // result still carries the login, which may be null.
            if (mNotifyAuthFailure && getNoAuthInfo() != null) {
                AccountManager.get(mContext).setUserData(new Account(getNoAuthInfo(), ACCOUNT_TYPE), "key_unauthorized", "value_unauthorized");
            }
            return new CommandResult.AccessDeniedResult<>(getNoAuthInfo());
        }
    }

    /**
     * Reads replies whose HTTP code alone tells success; HTTP 403 means no session when
     * forbiddenIsAuth.
     */
    static class PlainResponseProcessor extends ResponseProcessor {
        private final boolean mForbiddenIsAuth;

        PlainResponseProcessor(Response response, Delegate delegate, boolean forbiddenIsAuth) {
            super(response, delegate);
            mForbiddenIsAuth = forbiddenIsAuth;
        }

        @Override
        CommandResult<?> process() {
            // Only exactly 200 counts as success; 201 or 204 go to onError.
            if (getResponse().getResponseCode() == HttpURLConnection.HTTP_OK) {
                getResponse().readResponse();
                return getDelegate().handleResponse(getResponse());
            }
            // With forbiddenIsAuth, 403 maps to onAuthorizationRequired; every other non-200 code
            // goes to onError.
            return mForbiddenIsAuth && getResponse().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN
                    ? getDelegate().onAuthorizationRequired() : getDelegate().onError(getResponse());
        }
    }

    /**
     * The reply could not be turned into the command's data.
     */
    public static class PostExecuteException extends Exception {
        public PostExecuteException(String message) {
            super(message);
        }

        public PostExecuteException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The account has no session to send.
     */
    public static class BadSessionException extends Exception {
    }
}
