/*
 * A CommandBatch that starts empty. SendMailParameters.Builder.build(context, account) calls send,
 * which adds one server SendMessageCommand, and each finished sub-command's result becomes this
 * batch's result. withOrigin applies the origin message id, through the overridable applyOrigin,
 * to every builder the factory methods hand out.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.CommandBatch;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.ProgressCallback;

/**
 * Sends a mail, or saves it as a draft, through the server's send handler
 * (server.SendMessageCommand) and ends with that request's result. It is the factory of its own
 * parameters: a builder it makes, once built for an account, gives this command ready to run. The
 * parameters it is made with name the message the mail comes from (see applyOrigin); the progress
 * callback is for attachment uploads, and this command sends no files.
 */
public class SendMessageCommand<T> extends CommandBatch implements SendMailParamsFactory {

    private final SendMailParameters mOrigin;

    public SendMessageCommand(ProgressCallback<T> progress, SendMailParameters origin) {
        mOrigin = origin;
    }

    @Override
    public SendMailParameters.Builder createSendBuilder() {
        return withOrigin(new SendMailParameters.Builder(this, false));
    }

    @Override
    public SendMailParameters.Builder createDraftBuilder() {
        return withOrigin(new SendMailParameters.Builder(this, true));
    }

    private SendMailParameters.Builder withOrigin(SendMailParameters.Builder builder) {
        // A null origin, or one with a null message id, skips applyOrigin, so a plain new mail
        // carries no draft, reply or forward id.
        if (mOrigin != null && mOrigin.mMessageId != null) {
            applyOrigin(builder, mOrigin.mMessageId);
        }
        return builder;
    }

    /**
     * Tells the server what the mail comes from: a mail opened from Drafts replaces that draft.
     */
    protected void applyOrigin(SendMailParameters.Builder builder, String messageId) {
        builder.mDraftId = messageId;
    }

    void send(final Context context, final SendMailParameters params) {
        // Without files, the server command builds its default body. With files, an anonymous
        // subclass swaps in a multipart entity built from the same POST params.
        addCommand(params.mAttachments.isEmpty() ? new ru.pelraro.mailbox.cmd.server.SendMessageCommand(context, params)
                : new ru.pelraro.mailbox.cmd.server.SendMessageCommand(context, params) {
                    @Override
                    protected HttpEntity createEntity() throws IOException {
                        return createMultipart(context, getPostParams(), params.mAttachments);
                    }
                });
    }

    /**
     * Fields come first as UTF-8 text parts, in the order getPostParams gives them, followed by
     * the attachments in list order.
     */
    private static HttpEntity createMultipart(Context context, List<NameValuePair> fields, List<MailAttacheEntry> files)
            throws IOException {
        Charset utf8 = Charset.forName("UTF-8");
        // BROWSER_COMPATIBLE mode writes only the part headers a browser would send, and the
        // charset covers non-ASCII field and file names.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .setCharset(utf8);
        for (NameValuePair field : fields) {
            builder.addTextBody(field.getName(), field.getValue(), ContentType.create("text/plain", utf8));
        }
        for (MailAttacheEntry file : files) {
            String type = file.getContentType();
            if (MailAttacheEntry.TYPE_FORWARD.equals(file.getType())) {
                builder.addTextBody("forward_attach", file.getId(), ContentType.create("text/plain", utf8));
            } else {
                // A null content type falls back to application/octet-stream. The stream is opened
                // here, when the entity is built, so its IOException propagates out of
                // createEntity.
                builder.addBinaryBody("file", file.getInputStreamBlocking(context),
                        type == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.create(type), file.getFullName());
            }
        }
        return builder.build();
    }

    @Override
    protected <R> R onExecuteCommand(MailCommand<?, R> command) {
        R result = super.onExecuteCommand(command);
        // Overwrites the result each time, so the batch ends with the last sub-command's result,
        // here the single send request.
        setResult(result);
        return result;
    }
}
