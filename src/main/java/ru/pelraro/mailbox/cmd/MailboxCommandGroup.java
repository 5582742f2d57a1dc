/*
 * Stores the folder, offset, count and initiator at construction and turns them into commands only
 * in onExecute, so the queue holds none of them until the group runs. Subclasses override
 * addInitialCommands to queue more work, and call super to keep folder loading first.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.LoadFoldersCommand;
import ru.pelraro.mailbox.cmd.server.LoadMessageCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Syncs a mailbox into the local store: when run it adds its initial commands, which load the
 * account's folders and then count headers of one folder from offset (none when count is 0).
 * The folder is the given one, or the context's when the sync is started by an initiator.
 */
public abstract class MailboxCommandGroup extends CompositeCommand {

    private final long mFolderId;
    private final int mOffset;
    private final int mCount;
    private final RequestInitiator mInitiator;

    public MailboxCommandGroup(Context context, MailboxContext mailboxContext, long folderId, int offset, int count) {
        // This constructor always uses STANDARD, so a refused session here never marks the account
        // unauthorized.
        this(context, mailboxContext, folderId, RequestInitiator.STANDARD, offset, count);
    }

    public MailboxCommandGroup(Context context, MailboxContext mailboxContext, RequestInitiator initiator, int offset, int count) {
        // The folder id is read from the context once, here, so a later change to the context does
        // not move the sync.
        this(context, mailboxContext, mailboxContext.getFolderId(), initiator, offset, count);
    }

    private MailboxCommandGroup(Context context, MailboxContext mailboxContext, long folderId, RequestInitiator initiator, int offset, int count) {
        super(context, mailboxContext);
        mFolderId = folderId;
        mInitiator = initiator;
        mOffset = offset;
        mCount = count;
    }

    @Override
    protected Object onExecute() {
        // These are added at the tail when the group runs, after any command queued before
        // execution.
        addInitialCommands();
        return super.onExecute();
    }

    protected void addInitialCommands() {
        addCommand(new LoadFoldersCommand(mContext, getMailboxContext(), notifyAuthFailure()));
        // Example: offset 0 and count 50 queue one header load for the first 50 headers; count 0
        // or less queues folders only.
        if (mCount > 0) {
            addCommand(new LoadMessageCommand(mContext, new LoadMessageCommand.Params(getMailboxContext(), mFolderId, mOffset, mCount),
                    notifyAuthFailure()));
        }
    }

    /**
     * A background sync has no screen to ask for the password, so a refused session marks the
     * account unauthorized instead.
     */
    protected boolean notifyAuthFailure() {
        return mInitiator == RequestInitiator.BACKGROUND;
    }
}
