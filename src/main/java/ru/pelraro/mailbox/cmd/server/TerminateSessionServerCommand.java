/*
 * Requests the sessions/terminate endpoint under the account's authorization and turns the JSON
 * reply into an Integer. The endpoint and authorization come from the class annotations, and
 * reading the reply is the only step defined here.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ends the account's other sessions on the server. The result is how many were ended.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "auth", "sessions", "terminate"})
public class TerminateSessionServerCommand extends MailboxServerCommand<MailboxContextHolder, Integer> {

    public TerminateSessionServerCommand(Context context, MailboxContextHolder contextHolder) {
        super(context, contextHolder);
    }

    @Override
    protected Integer onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A reply of {"body":{"terminated":3}} yields 3. A reply without body or terminated,
            // or text that is not JSON, throws JSONException, which is rethrown as
            // PostExecuteException below.
            return new JSONObject(response.getResponseString()).getJSONObject("body").getInt("terminated");
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
