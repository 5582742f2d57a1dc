/*
 * Each factory returns a listener bound to the mail ids given, so one listener can act on one mail
 * or on a whole selection.
 */
package ru.pelraro.fragments.mailbox;

import android.view.View;

import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;

/**
 * Makes the click listeners of the quick actions of a mail row.
 */
public interface MailboxHandler {

    /**
     * The ids are varargs, so the same method serves one mail or many.
     */
    View.OnClickListener createArchiveAction(String... mailIds);

    View.OnClickListener createDeleteAction(String... mailIds);

    View.OnClickListener createSpamAction(String... mailIds);

    View.OnClickListener createUnspamAction(String... mailIds);

    View.OnClickListener createMoveAction(String... mailIds);

    /**
     * FLAG_SET or FLAG_UNSET.
     */
    View.OnClickListener createFlagAction(MarkMessageCommand.MARK_OPERATION operation, String... mailIds);

    /**
     * UNREAD_SET or UNREAD_UNSET.
     */
    View.OnClickListener createUnreadAction(MarkMessageCommand.MARK_OPERATION operation, String... mailIds);
}
