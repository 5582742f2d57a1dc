/*
 * Synchronises a mailbox group by first checking for locally changed mails and only then running
 * the group's normal commands. While changes remain, each round reloads folders, labels and
 * contacts, loads messages for every folder id and checks again, and retryCount caps the number of
 * rounds. A failed load that is not a server-error response clears the queue and becomes the
 * group's result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.LoadFoldersCommand;
import ru.pelraro.mailbox.cmd.server.LoadMessageCommand;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class MailboxSyncCommand extends MailboxCommandGroup {

    /**
     * Counts the retry rounds queued by addRetryCommands; it is never reset during a run.
     */
    private int retryCount = 0;

    public MailboxSyncCommand(Context context, MailboxContext mailboxContext, long callerId, int activeProtocol, int activeProtocolVersion) {
        super(context, mailboxContext, callerId, activeProtocol, activeProtocolVersion);
    }

    public MailboxSyncCommand(Context context, MailboxContext mailboxContext, RequestInitiator requestInitiator, int activeProtocol, int activeProtocolVersion) {
        super(context, mailboxContext, requestInitiator, activeProtocol, activeProtocolVersion);
    }

    @Override
    protected void addInitialCommands() {
        // Replaces the group's usual initial commands; those are queued later through
        // super.addInitialCommands.
        addCommand(new SelectChangedMailsCommand(mContext, new SelectChangedMailsCommand.Params(getMailboxContext(), 4)));
    }


    /**
     * Folder ids are selected after the reloads, and each id then gets its own message load.
     */
    private void addRetryCommands() {
        addCommand(new LoadFoldersCommand(mContext, getMailboxContext(), notifyAuthFailure()));
        addCommand(new LoadLabelsCommand(mContext, getMailboxContext(), notifyAuthFailure()));
        addCommand(new LoadContactsCommand(mContext, getMailboxContext(), notifyAuthFailure()));
        addCommand(new SelectFolderIdsCommand(mContext, getMailboxContext()));
        retryCount++;
    }

    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);

        if (cmd instanceof SelectChangedMailsCommand) {
            int count = ((SelectChangedMailsCommand.ChangedMailsResult) result).getIds().size();
            // With changed mails, folders, labels and contacts are reloaded and messages fetched
            // per folder, then the check runs again; after 5 rounds the normal commands are queued
            // anyway.
            if (count == 0) {
                // The parent's initial commands are used here because this class overrides
                // addInitialCommands.
                super.addInitialCommands();
            } else if (count > 0 && retryCount < 5) {
                addRetryCommands();
            } else if (count > 0 && retryCount >= 5) {
                super.addInitialCommands();
            }
        }

        if (cmd instanceof LoadLabelsCommand ||
                cmd instanceof LoadContactsCommand ||
                cmd instanceof LoadFoldersCommand ||
                cmd instanceof LoadMessageCommand) {
            // Server-error responses let the sync go on; any other non-OK result drops all queued
            // commands and becomes the group's result.
            if (!ServerCommandBase.statusOK(result) && !(result instanceof CommandResult.ServerErrorResponse)) {
                removeAllCommands();
                setResult(result);
            }
        } else if (cmd instanceof SelectFolderIdsCommand) {
            if (result != null) {
                SelectFolderIdsCommand.FolderIds res = (SelectFolderIdsCommand.FolderIds) result;
                // One message load per folder, then another changed-mails check that runs the
                // count logic above again.
                for (Long folderId : res.getFolderIds()) {
                    addCommand(new LoadMessageCommand(mContext, getMailboxContext(), folderId, notifyAuthFailure()));
                }
                addCommand(new SelectChangedMailsCommand(mContext, new SelectChangedMailsCommand.Params(getMailboxContext(), 4)));
            }
        }
        return result;
    }
}
