/*
 * Sends each command to a shared executor chosen by its ExecutionPool annotation, and creates that
 * executor the first time the pool is used. The executors stay in a static map for the life of the
 * process and are not shut down here.
 */
package ru.pelraro.mailbox.executor.pool;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.MailCommand;

/**
 * Runs each command on the pool its {@link ExecutionPool} names, NETWORK when it names none. There
 * is one executor per pool, shared by all instances: DATABASE, SYNC and ADVERTISING run one command
 * at a time in order; NETWORK and SIMULTANEOUS_CMD give every command a thread, since their
 * commands may wait on others.
 */
public class PoolCommandExecutor implements CommandExecutor {

    private static final Map<ExecutionPool.Pool, ExecutorService> sPools = new EnumMap<>(ExecutionPool.Pool.class);

    @Override
    public <V> Future<V> execute(final MailCommand<?, V> command) {
        // A command class without the annotation runs on NETWORK.
        ExecutionPool annotation = command.getClass().getAnnotation(ExecutionPool.class);
        return getPool(annotation == null ? ExecutionPool.Pool.NETWORK : annotation.pool()).submit(new Callable<V>() {
            @Override
            public V call() {
                // Whatever execute() throws is kept in the future and rethrown from get() wrapped
                // in an ExecutionException.
                return command.execute();
            }
        });
    }

    /**
     * The method is synchronized because EnumMap is not thread-safe, and two first calls for the
     * same pool must not each create an executor.
     */
    private static synchronized ExecutorService getPool(final ExecutionPool.Pool pool) {
        ExecutorService executor = sPools.get(pool);
        if (executor == null) {
            ThreadFactory factory = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    // Threads are named after the pool, for example "pool-NETWORK", and are
                    // daemons, so they do not keep the JVM alive.
                    Thread thread = new Thread(r, "pool-" + pool);
                    thread.setDaemon(true);
                    return thread;
                }
            };
            executor = pool == ExecutionPool.Pool.NETWORK || pool == ExecutionPool.Pool.SIMULTANEOUS_CMD
                    ? Executors.newCachedThreadPool(factory) : Executors.newSingleThreadExecutor(factory);
            sPools.put(pool, executor);
        }
        return executor;
    }
}
