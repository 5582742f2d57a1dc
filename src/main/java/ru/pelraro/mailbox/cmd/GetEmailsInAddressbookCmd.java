/*
 * Composite command that runs one SenderContactsCommand for the given addresses and keeps the set
 * of addresses that command returns. Waiting for the child is overridden to report progress:
 * STARTED first, NEED_SHOW_PROGRESS only if the child takes longer than a second, then FINISH.
 * Listeners live in a CopyOnWriteArrayList, so notifying them can iterate while listeners are
 * added from another thread.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class GetEmailsInAddressbookCmd extends CompositeCommand
        implements ProgressReporter<GetEmailsInAddressbookCmd.ProgressData> {

    /**
     * Starts empty and is replaced, not merged, by the child's set, so a failed lookup leaves it
     * empty.
     */
    private Set<String> emails = new HashSet<>();
    private final Context context;

    private final CopyOnWriteArrayList<ProgressCallback<ProgressData>> progressListeners;

    public GetEmailsInAddressbookCmd(Context context, MailboxContext mailboxContext,
                                     ProgressCallback<ProgressData> callback, String[] emails) {
        super(context, mailboxContext);
        this.context = context;
        progressListeners = new CopyOnWriteArrayList<>();
        // The constructor's callback is registered before the child command is queued, so it is in
        // place when STARTED is sent.
        addProgressListener(callback);
        addAddressbookCommand(emails);
    }

    protected void addAddressbookCommand(String[] emails) {
        addCommand(
                new SenderContactsCommand(context, new SenderContactsCommand.SenderParams(emails)));
    }

    public enum ProgressData {
        STARTED, NEED_SHOW_PROGRESS, FINISH
    }

    public Set<String> getEmails() {
        return emails;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof SenderContactsCommand) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            // The response object can hold an Exception. Only a non-null, non-exception value
            // replaces the email set.
            if (response.getObj() != null && !(response.getObj() instanceof Exception)) {
                emails = ((Set<String>) response.getObj());
            }
        }
        return result;
    }

    @Override
    protected <T> T getResultFromFuture(Future<T> future) {
        T result = null;
        notifyProgress(ProgressData.STARTED);
        try {
            // Waits one second first, so quick lookups never trigger NEED_SHOW_PROGRESS.
            result = future.get(1, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            // An interrupted or failed child records an AuthResult carrying the exception, drops
            // the remaining commands and leaves the result null.
            setResult(new CommandResult.AuthResult<>(e));
            removeAllCommands();
        } catch (CancellationException e) {
            e.printStackTrace();
            setResult(new CommandResult.CancelledResult<>());
            removeAllCommands();
        } catch (TimeoutException onTimeout) {
            notifyProgress(ProgressData.NEED_SHOW_PROGRESS);
            // After a timeout, the wait continues through the base class's own future handling.
            result = super.getResultFromFuture(future);
        }
        // FINISH is sent after every handled outcome, including failure and cancellation.
        notifyProgress(ProgressData.FINISH);
        return result;
    }

    @Override
    public void addProgressListener(ProgressCallback<ProgressData> progressCallback) {
        progressListeners.add(progressCallback);
    }

    @Override
    public List<ProgressCallback<ProgressData>> getProgressListeners() {
        return progressListeners;
    }

    public void notifyProgress(ProgressData state) {
        for (ProgressCallback<ProgressData> callback : progressListeners) {
            // Null callbacks are skipped, since the constructor adds its callback without checking
            // it.
            if (callback != null) {
                callback.updateProgress(state);
            }
        }
    }

}
