/*
 * Posts a message to a legacy endpoint and maps its JSON reply to a command result. The URL gets
 * two ajax query flags. A custom delegate reads the third element of the reply array: a nonzero
 * ShowSecurityImage gives an access-denied result with no-auth info, and a non-empty Error gives a
 * server error carrying that text. Any other reply gives a filter response from parseResponse.
 * That method also backs onPostExecuteRequest, and here it returns an empty result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "SendMessage")
@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath(pathSegments = { "cgi-bin", "sentmsg" })
public class SendMessageCommand extends ServerCommandAdapter {
    private static final Log LOG = Log.getLog(SendMessageCommand.class);

    public SendMessageCommand(Context context, SendMailParameters params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder buildedUrl) throws BadSessionException {
        // Appends ajaxmode=1 and ajax_call=1 to the path built from the UrlPath segments, then
        // builds the final Uri.
        buildedUrl.appendQueryParameter("ajaxmode", "1").appendQueryParameter("ajax_call", "1");
        return buildedUrl.build();
    }

    @Override
    protected ServerCommandBase.Delegate getCustomDelegate() {
        return new DefaultDelegate() {
            @Override
            CommandResult<?> handleResponse(ServerCommandBase.Response response) {
                CommandResult<?> result;
                try {
                    JSONArray body = new JSONArray(response.getResponseString());
                    // Index 2 is the third element. For example, a reply [a, b, {"Error":"x"}]
                    // becomes ServerErrorResponse("x"). A shorter array or a non-object element
                    // throws JSONException.
                    JSONObject data = body.getJSONObject(2);
                    // The has check keeps getInt from throwing when the key is absent, and a value
                    // of 0 means the captcha branch is skipped.
                    if (data.has("ShowSecurityImage") && data.getInt("ShowSecurityImage") != 0) {
                        // request captcha
                        result = new CommandResult.AccessDeniedResult(getNoAuthInfo());
                    } else if (data.has("Error") && !TextUtils.isEmpty(data.getString("Error"))) {
                        result = new CommandResult.ServerErrorResponse<>(data.getString("Error"));
                    } else {
                        result = new CommandResult.FilterResponse<>(parseResponse(response));
                    }
                } catch (PostExecuteException e) {
                    result = new CommandResult.AuthResult<>(e);
                } catch (JSONException e) {
                    // Both a JSON parsing failure and a parseResponse failure end as an AuthResult
                    // wrapping the exception.
                    result = new CommandResult.AuthResult<>(e);
                }
                return result;
            }
        };
    }

    @Override
    protected Object onPostExecuteRequest(ServerCommandBase.Response response) throws PostExecuteException {
        return parseResponse(response);
    }

    protected EmptyResult parseResponse(ServerCommandBase.Response response) throws PostExecuteException {
        return new EmptyResult();
    }

}
