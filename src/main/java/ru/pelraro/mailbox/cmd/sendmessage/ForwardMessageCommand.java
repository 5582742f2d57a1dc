/*
 * Overrides only applyOrigin, so the origin message id is sent as forward_id instead of the
 * draft_id the base class sets.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressCallback;

/**
 * Sends a mail passed on; the server marks the mail it passes on as forwarded.
 */
public class ForwardMessageCommand<T> extends SendMessageCommand<T> {

    public ForwardMessageCommand(ProgressCallback<T> progress, SendMailParameters origin) {
        super(progress, origin);
    }

    @Override
    protected void applyOrigin(SendMailParameters.Builder builder, String messageId) {
        builder.mForwardId = messageId;
    }
}
