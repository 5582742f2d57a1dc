/*
 * Maps a server reply to a CommandResult, first by HTTP status and then by a code taken from the
 * body. A non-200 HTTP status goes to onError without reading the body. Otherwise the body is
 * read, passed through the delegate's transformResponse and parsed as an integer. Code 200 goes to
 * handleResponse, 403 is split by the JSON "body" field, and any other code goes to onError.
 */
package ru.pelraro.mailbox.cmd.server;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "TornadoResponseProcessor")
public class TornadoResponseProcessor extends ResponseProcessor {

    private static final Log LOG = Log.getLog(TornadoResponseProcessor.class);

    TornadoResponseProcessor(ServerCommandBase.Response response, ServerCommandBase.Delegate delegate) {
        super(response, delegate);
    }

    @Override
    CommandResult<?> process() {
        CommandResult<?> result;
        if (getResponse().getResponseCode() != 200) {
            result = getDelegate().onError(getResponse());
        } else {

            getResponse().readResponse();
            // For example, a transformed text of "403" gives 403. Non-numeric text makes parseInt
            // throw NumberFormatException, which is not caught here.
            int responseCode = Integer.parseInt(getDelegate().transformResponse(getResponse().getResponseString()));
            switch (responseCode) {
                case 403:
                    String body = getBody();
                    // "folder" means folder access was denied, "user" or "token" means
                    // authorization is required, and any other value is treated as a plain error.
                    if (body.equals("folder")) {
                        result = getDelegate().onFolderAccessDenied();
                    } else if (body.equals("user") || "token".equals(body)) {
                        result = getDelegate().onAuthorizationRequired();
                    } else {
                        result = getDelegate().onError(getResponse());
                    }
                    break;
                case 200:
                    result = getDelegate().handleResponse(getResponse());
                    break;
                default:
                    result = getDelegate().onError(getResponse());
            }
        }
        return result;
    }

    /**
     * Returns the "body" string of the JSON reply, or "" when the reply is not JSON or has no such
     * field. That makes an unparseable 403 fall through to onError.
     */
    private String getBody() {
        try {
            return new JSONObject(getResponse().getResponseString()).getString("body");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
