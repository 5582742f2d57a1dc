/*
 * Keeps SendMessageCommand's applyOrigin, so an origin message id goes out as draft_id; it adds
 * nothing else.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import ru.pelraro.mailbox.cmd.ProgressCallback;

/**
 * Sends a new mail, or one opened from Drafts, which it replaces.
 */
public class DefaultSendMailParamsFactory<T> extends SendMessageCommand<T> {

    public DefaultSendMailParamsFactory(ProgressCallback<T> progress, SendMailParameters origin) {
        super(progress, origin);
    }
}
