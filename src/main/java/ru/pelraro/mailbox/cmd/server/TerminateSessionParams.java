/*
 * Reuses the logout command as it is: the constructor passes the context and profile straight to
 * LogoutServerCommand, which supplies all of the behaviour.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Ends this session too, after TerminateSessionServerCommand ended the others: the data manager
 * then forgets the account's tokens and password, so the account signs in anew.
 */
public class TerminateSessionParams extends LogoutServerCommand {

    public TerminateSessionParams(Context context, MailboxProfile profile) {
        super(context, profile);
    }
}
