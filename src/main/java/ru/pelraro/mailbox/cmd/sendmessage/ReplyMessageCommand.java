/*
 * Overrides only applyOrigin, so the origin message id is sent as reply_id instead of draft_id;
 * ReplyMailCommand builds its send this way.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressCallback;

/**
 * Sends a reply; the server marks the mail it answers as replied.
 */
public class ReplyMessageCommand<T> extends SendMessageCommand<T> {

    public ReplyMessageCommand(ProgressCallback<T> progress, SendMailParameters origin) {
        super(progress, origin);
    }

    @Override
    protected void applyOrigin(SendMailParameters.Builder builder, String messageId) {
        builder.mReplyId = messageId;
    }
}
