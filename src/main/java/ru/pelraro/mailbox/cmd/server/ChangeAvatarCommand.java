/*
 * Sends the file as a multipart body under the part "avatar". UploadCommandBase reports upload
 * progress through reportProgress, which wraps the count and total in AvatarChangeResult for the
 * callback added in the constructor. A successful reply gives an EmptyResult without reading the
 * body. On an error, the custom delegate reads the body and returns INVALID_IMAGE when the body
 * object names "avatar". Every other error goes to the default delegate.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.cmd.ProgressCallback;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Uploads the image file as the account's avatar, reporting the bytes sent to the callback. A file
 * the server does not take as an image gives an AuthResult whose data is a {@link DetailErrorCode}.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(pathSegments = {"api", "v1", "user", "avatar", "upload"})
public class ChangeAvatarCommand extends UploadCommandBase<ChangeAvatarCommand.Params, EmptyResult, ChangeAvatarCommand.AvatarChangeResult> {

    public ChangeAvatarCommand(Context context, Params params, ProgressCallback<AvatarChangeResult> callback) {
        super(context, params);
        // Listeners must be added here, before the command runs, to receive any progress.
        addProgressListener(callback);
    }

    @Override
    protected void addParts(MultipartEntityBuilder builder) throws IOException {
        builder.addBinaryBody("avatar", new File(getParams().getFilePath()));
    }

    @Override
    protected void reportProgress(long bytes, long progress, long max) {
        // The bytes argument is not used; listeners get the running total against the whole size,
        // for example 4096 of 16384.
        notifyProgress(new AvatarChangeResult(progress, max));
    }

    @Override
    protected EmptyResult onPostExecuteRequest(Response response) {
        return new EmptyResult();
    }

    @Override
    protected Delegate getCustomDelegate() {
        return new DefaultDelegate() {
            @Override
            CommandResult<?> onError(Response response) {
                // The error body is read first so that getResponseString holds its text.
                response.readResponse();
                try {
                    // Only the key's presence counts, whatever its value. A body without it, a
                    // reply that is not JSON, or one with no "body" object falls through to
                    // super.onError.
                    if (new JSONObject(response.getResponseString()).getJSONObject("body").has("avatar")) {
                        return new CommandResult.AuthResult<>(DetailErrorCode.INVALID_IMAGE);
                    }
                } catch (JSONException e) {
                    // not an api error reply
                }
                return super.onError(response);
            }
        };
    }

    /**
     * Why the server refused the upload.
     */
    public enum DetailErrorCode {
        INVALID_IMAGE
    }

    /**
     * The bytes of the upload sent so far, of max.
     */
    public static class AvatarChangeResult {
        /**
         * The upload's sent count and total, as UploadCommandBase passes them.
         */
        private final long mProgress;
        private final long mMax;

        AvatarChangeResult(long progress, long max) {
            mProgress = progress;
            mMax = max;
        }

        public long getProgress() {
            return mProgress;
        }

        public long getMax() {
            return mMax;
        }
    }

    public static class Params extends MailboxContextHolder {
        private final String mFilePath;

        public Params(MailboxContext mailboxContext, String filePath) {
            super(mailboxContext);
            mFilePath = filePath;
        }

        public String getFilePath() {
            return mFilePath;
        }
    }
}
