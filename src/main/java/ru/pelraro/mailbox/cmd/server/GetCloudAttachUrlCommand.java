/*
 * Asks cloud/url for the base download URL and returns it together with the AttachCloud named in
 * the params. The caller then joins that base with the file's path, without having to keep its own
 * reference to the file. The cloud attach rides in the params but carries no @Param annotation, so
 * only the mailbox context shapes the request.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks where cloud files are downloaded from; the cloud file's own path goes on top of that URL.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "cloud", "url"})
public class GetCloudAttachUrlCommand extends MailboxServerCommand<GetCloudAttachUrlCommand.Params, GetCloudAttachUrlCommand.Result> {

    public GetCloudAttachUrlCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // The cloud comes from the params, not from the reply; a reply without body.url fails
            // with PostExecuteException.
            return new Result(new JSONObject(response.getResponseString()).getJSONObject("body").getString("url"), getParams().mCloud);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends MailboxContextHolder {
        private final AttachCloud mCloud;

        public Params(MailboxContext mailboxContext, AttachCloud cloud) {
            super(mailboxContext);
            mCloud = cloud;
        }
    }

    public static class Result {
        /**
         * The base URL exactly as the server sent it; the cloud file's path is added to it later.
         */
        private final String mUrl;
        private final AttachCloud mCloud;

        public Result(String url, AttachCloud cloud) {
            mUrl = url;
            mCloud = cloud;
        }

        public String getUrl() {
            return mUrl;
        }

        public AttachCloud getCloud() {
            return mCloud;
        }
    }
}
