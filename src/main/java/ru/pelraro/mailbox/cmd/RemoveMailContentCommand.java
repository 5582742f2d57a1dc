/*
 * Adds no behaviour of its own: the params name the message by id and account and are passed
 * unchanged to MailDbCommand.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.FolderQueryParams;

/**
 * Removes the stored body of a message the server no longer has.
 */
public class RemoveMailContentCommand extends MailDbCommand {

    public RemoveMailContentCommand(Context context, FolderQueryParams<String> params) {
        super(context, params);
    }
}
