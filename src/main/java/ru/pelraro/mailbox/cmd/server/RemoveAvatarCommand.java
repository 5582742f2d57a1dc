/*
 * Works only on local storage and makes no network request.
 */
package ru.pelraro.mailbox.cmd.server;

import java.io.File;

import ru.pelraro.mailbox.cmd.MailCommand;

/**
 * Deletes the local image file of an avatar upload. The result tells whether it was deleted.
 */
public class RemoveAvatarCommand extends MailCommand<String, Boolean> {

    public RemoveAvatarCommand(String filePath) {
        super(filePath);
    }

    @Override
    protected Boolean onExecute() {
        // File.delete returns false rather than throwing when the file is absent or cannot be
        // removed.
        return new File(getParams()).delete();
    }
}
