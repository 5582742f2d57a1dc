/*
 * Maps an HTTP 400 from a token check to one of two errors and sends every other status to the
 * default API handling. The invalid-code error is chosen when the response's "body" object
 * contains a "reg_token.value" key. In every other 400 case the generic request error is returned.
 */
package ru.pelraro.mailbox.cmd.server;

import com.my.mail.R;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckRegTokenResponseProcessor extends ApiResponseProcessor {
    CheckRegTokenResponseProcessor(ServerCommandBase.Response response, ServerCommandBase.Delegate callback) {
        super(response, callback);
    }

    @Override
    CommandResult<?> processStatus(int statusCode) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return buildRegTokenError();
            default:
                return super.processStatus(statusCode);
        }
    }

    private CommandResult<?> buildRegTokenError() {
        try {
            JSONObject jResult = new JSONObject(getResponse().getResponseString());
            JSONObject body = jResult.getJSONObject("body");
            // Only the key's presence matters; its value is never read.
            if (body.has("reg_token.value")) {
                return createError("check_phone_invalid_code", R.string.invalid_code);
            }
        } catch (JSONException e) {
            // JSON that cannot be parsed, or a missing "body" object, falls through to the generic
            // request error.
            e.printStackTrace();
        }
        return createError("request_error", R.string.unable_to_complete_request);
    }
}
