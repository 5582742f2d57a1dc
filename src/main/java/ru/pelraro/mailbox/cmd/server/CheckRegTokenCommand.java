/*
 * Checks a registration token on the server at api/v1/tokens/check under Tornado MPOP
 * authorization. The profile login, the token and the device locale are sent as query parameters.
 * It reuses DeleteAccountConfirmCommand's params and token string. It supplies its own response
 * processor for error statuses and parses a successful reply's "body" string into a
 * CheckRegTokenResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "tokens", "check"})
public class CheckRegTokenCommand extends DeleteAccountConfirmCommand {

    @Override
    protected Object onPostExecuteRequest(ServerCommandBase.Response response) throws PostExecuteException {
        // The post-execute result is the parsed token-check body rather than the parent's result.
        return parseResponse(response);
    }

    public CheckRegTokenCommand(Context context, Params params) {
        super(context, params);
    }

    private static final Log LOG = Log.getLog(SendMessageCommand.class);

    protected CheckRegTokenResult parseResponse(ServerCommandBase.Response response) throws PostExecuteException {
        try {
            JSONObject jsonObj = new JSONObject(response.getResponseString());
            // getString throws when "body" is missing or not convertible, and that JSONException
            // surfaces as a PostExecuteException.
            return new CheckRegTokenResult(jsonObj.getString("body"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("reg_token", getRegTokenStr())
                .appendQueryParameter("lang", String.valueOf(getContext().getResources().getConfiguration().locale));
        return builder.build();
    }

    @Override
    ResponseProcessor getResponseProcessor(ServerCommandBase.Response response, Authorization.Authenticator authenticator, ServerCommandBase.Delegate callback) {
        // The authenticator argument is not passed on; statuses are mapped by the token-specific
        // processor.
        return new CheckRegTokenResponseProcessor(response, callback);
    }
}
