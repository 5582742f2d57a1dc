/*
 * Asks the server to confirm the current phone number at the change/confirm-current endpoint,
 * under Tornado MPOP authorization, sending the profile login and the device locale as query
 * parameters. Its response processor turns a 403 whose JSON "body" field equals "user" into an
 * account-not-found error. Any other status, or a body that cannot be parsed, goes to the default
 * API status handling.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "user", "mobile", "phone", "change", "confirm-current"})
public class ConfirmCurrentPhoneCommand extends DeleteAccountServerCommand {

    public ConfirmCurrentPhoneCommand(Context context, MailboxContextHolder contextHolder) {
        super(context, contextHolder);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("lang", String.valueOf(getContext().getResources().getConfiguration().locale)).build();
    }

    @Override
    ResponseProcessor getResponseProcessor(ServerCommandBase.Response response, Authorization.Authenticator authenticator, ServerCommandBase.Delegate callback) {
        return new ApiResponseProcessor(response, callback) {
            @Override
            CommandResult<?> processStatus(int status) {
                try {
                    // The status is compared first, so the body is parsed only for a 403; a
                    // JSONException from parsing or from getString is caught and handling falls
                    // through to the default.
                    if (status == HttpURLConnection.HTTP_FORBIDDEN && new JSONObject(getResponse().getResponseString()).getString("body").equals("user")) {
                        return createError("account not found", R.string.change_phone_user_not_found);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return super.processStatus(status);
            }
        };
    }
}
