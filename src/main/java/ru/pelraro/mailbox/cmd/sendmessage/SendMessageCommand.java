package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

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

    void send(Context context, SendMailParameters params) {
        addCommand(new ru.pelraro.mailbox.cmd.server.SendMessageCommand(context, params));
    }

    @Override
    protected <R> R onExecuteCommand(MailCommand<?, R> command) {
        R result = super.onExecuteCommand(command);
        setResult(result);
        return result;
    }
}
