/*
 * Sends a request to the mail_filter path of the push server, whose scheme and host come from the
 * "push" server key with resource defaults. No session data is attached to the connection, and the
 * delegate turns any reply text into "OK". After the request, the response string is saved to
 * default shared preferences under a fixed key, and an empty result is returned.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.EmptyResult;

@ServerHost(key = "push", defaultScheme = R.string.push_default_scheme,
        defaultHost = R.string.push_default_host)
@UrlPath(pathSegments = "mail_filter")
public class SocialPushCommand extends MailboxServerCommand {

    public SocialPushCommand(Context context, MailboxContextHolder mailboxContextHolder) {
        super(context, mailboxContextHolder);
    }

    protected EmptyResult saveServicesId(ServerCommandBase.Response response) throws PostExecuteException {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(
                "push_social_networks_and_services_id", response.getResponseString()).commit();
        return new EmptyResult();
    }

    @Override
    protected void setUpSession(URLConnection mainHttpConnection) throws BadSessionException {
    }

    @Override
    protected ServerCommandBase.Delegate getCustomDelegate() {
        return new DefaultDelegate() {
            @Override
            public String transformResponse(String response) {
                // The incoming text is ignored, and every reply becomes the same string.
                return "OK";
            }
        };
    }

    @Override
    protected Object onPostExecuteRequest(ServerCommandBase.Response response) throws PostExecuteException {
        return saveServicesId(response);
    }
}
