package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The folder request of a mailbox sync; with notifyAuthFailure a refused session marks the account
 * unauthorized.
 */
public class LoadFoldersCommand extends FoldersRequestCommand {

    public LoadFoldersCommand(Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super(context, new MailboxContextHolder(mailboxContext));
        setNotifyAuthFailure(notifyAuthFailure);
    }
}
