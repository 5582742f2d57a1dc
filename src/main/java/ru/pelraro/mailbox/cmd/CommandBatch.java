/*
 * onExecute drains a thread-safe deque: it polls the head, records it as current, hands it to the
 * shared executor and blocks on its Future. addCommandAtFront puts a command at the head, so it
 * runs next, before anything queued earlier. cancel stops the loop at its next check and cancels
 * the command in flight.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

import ru.pelraro.mailbox.executor.pool.CommandExecutor;
import ru.pelraro.mailbox.executor.pool.PoolCommandExecutor;
import ru.pelraro.util.log.Log;

/**
 * Runs its commands one after another, each on its own pool, and waits for each before the next.
 * The batch itself runs on the calling thread. Commands may be added while it runs, and
 * onExecuteCommand sees each result first. The batch's result is whatever subclasses set.
 */
@Log.LogConfig(logLevel = Log.Level.W, logTag = "CommandBatch")
public class CommandBatch extends MailCommand<Void, Object> {

    private static final Log LOG = Log.getLog(CommandBatch.class);
    /**
     * This executor is static, so every batch in the process shares it.
     */
    private static final CommandExecutor sExecutor = new PoolCommandExecutor();

    private final LinkedBlockingDeque<MailCommand<?, ?>> mCommands = new LinkedBlockingDeque<>();
    /**
     * Volatile so that cancel, called from another thread, sees the command being run.
     */
    private volatile MailCommand<?, ?> mCurrent;

    public CommandBatch() {
        super(null);
    }

    public void addCommand(MailCommand<?, ?> command) {
        mCommands.addLast(command);
    }

    protected void addCommandAtFront(MailCommand<?, ?> command) {
        mCommands.addFirst(command);
    }

    protected void removeAllCommands() {
        mCommands.clear();
    }

    @Override
    protected Object onExecute() {
        MailCommand<?, ?> command;
        // Cancellation is checked before each poll, and commands still queued when the loop stops
        // stay in the deque.
        while (!isCancelled() && (command = mCommands.poll()) != null) {
            mCurrent = command;
            onExecuteCommand(command);
        }
        mCurrent = null;
        return getResult();
    }

    protected <T> T onExecuteCommand(MailCommand<?, T> command) {
        return getResultFromFuture(sExecutor.execute(command));
    }

    /**
     * A command that failed or was cancelled gives null.
     */
    protected <T> T getResultFromFuture(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            // The exception is only logged, so the caller cannot tell a failure from a command
            // whose result is null.
            LOG.warn("Command failed: " + e);
            return null;
        }
    }

    /**
     * The running command is cancelled too, and the queued ones never start.
     */
    @Override
    public void cancel() {
        super.cancel();
        // Read once into a local because the loop may set the field to null between the check and
        // the call.
        MailCommand<?, ?> current = mCurrent;
        if (current != null) {
            current.cancel();
        }
    }
}
