/*
 * Narrows ServerCommandAdapter to params that are MailboxContextHolders, the base of every account
 * command here; it adds no behavior of its own.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * A server command made for one account: its params hold the mailbox context whose session it
 * sends.
 */
public abstract class MailboxServerCommand<P extends MailboxContextHolder, T> extends ServerCommandAdapter<P, T> {

    public MailboxServerCommand(Context context, P params) {
        super(context, params);
    }
}
