package ru.pelraro.mailbox.executor.pool;

import java.util.concurrent.Future;

import ru.pelraro.mailbox.cmd.MailCommand;

/**
 * Runs commands off the calling thread.
 */
public interface CommandExecutor {

    /**
     * Starts the command; the future gives what its execute() returns.
     */
    <V> Future<V> execute(MailCommand<?, V> command);
}
