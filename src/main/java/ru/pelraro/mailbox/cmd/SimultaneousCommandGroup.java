/*
 * Runs several commands at the same time and returns a map from each command to its result once a
 * latch shows they have reported. Each command is wrapped in a GroupedCommand and handed to a
 * shared executor. Wrappers report through notifyResult, which stores the result, counts down the
 * latch and informs an optional listener. The group's monitor guards the state map and the
 * listener. Cancelling the group cancels started wrappers through a gate flag, while wrappers not
 * yet started are counted down without running.
 */
package ru.pelraro.mailbox.cmd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.executor.pool.CommandExecutor;
import ru.pelraro.mailbox.executor.pool.PoolCommandExecutor;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.W, logTag = "SimultaneousCommandGroup")
public class SimultaneousCommandGroup extends MailCommand<Void, Map<MailCommand<?, ?>, Object>> {

    /**
     * Called for each reported command while the group's monitor is held.
     */
    private CommandResultListener listener;
    private final CountDownLatch doneLatch;
    /**
     * Keyed by the original commands; each state starts with a pending result and receives its
     * wrapper once started.
     */
    private final Map<MailCommand<?, ?>, CommandState> commandStates;
    /**
     * Set only while runWithGate cancels a wrapper; GroupedCommand.cancel refuses to run
     * otherwise.
     */
    private final AtomicBoolean cancelGate = new AtomicBoolean(false);
    /**
     * Static, so all groups share one executor.
     */
    private static volatile CommandExecutor executor = new PoolCommandExecutor();

    private static final Log log = Log.getLog(SimultaneousCommandGroup.class);

    public SimultaneousCommandGroup(MailCommand<?,?>... commands) {
        super(null);

        // Equal commands collapse into one entry, and the latch is sized from the map, so it
        // counts each distinct command once.
        commandStates = new HashMap<>();
        for (MailCommand<?, ?> cmd : commands) {
            commandStates.put(cmd, new CommandState(new CommandResult.PendingResult()));
        }
        doneLatch = new CountDownLatch(commandStates.size());
    }
    @Override
    protected Map<MailCommand<?, ?>, Object> onExecute() {
        return executeAll();
    }

    protected Map<MailCommand<?, ?>, Object> executeAll() {

        // Copying the keys under the lock gives a stable set to iterate while the commands start.
        Set<MailCommand<?, ?>> keySet = new HashSet<>();
        synchronized (this) {
            keySet.addAll(commandStates.keySet());
        }
        for (MailCommand<?, ?> cmd : keySet) {
            startCommand(cmd);
        }

        try {
            // Returns once the count reaches zero; if the thread is interrupted, results are
            // collected at once, and unfinished commands still show their pending result.
            doneLatch.await();
        } catch (InterruptedException e) {}

        return collectResults();
    }

    protected void startCommand(MailCommand<?, ?> cmd) {
        synchronized (this) {
            // A cancelled group still counts the command down; otherwise the latch would never
            // reach zero and executeAll would wait forever.
            if (isCancelled()) {
                doneLatch.countDown();
            } else {
                GroupedCommand<?, ?> groupedCommand = new GroupedCommand(cmd);
                // The wrapper is recorded before it is submitted, so that cancel can find and stop
                // it.
                commandStates.get(cmd).setCommand(groupedCommand);
                executor.execute(groupedCommand);
            }
        }
    }

    private Map<MailCommand<?, ?>, Object> collectResults() {
        Map<MailCommand<?, ?>, Object> resultMap = new HashMap<>();
        synchronized (this) {
            for (MailCommand<?, ?> cmd : commandStates.keySet()) {
                resultMap.put(cmd, commandStates.get(cmd).result);
            }
        }
        return resultMap;
    }

    private  <T> void notifyResult(MailCommand<?, T> cmd, T result) {
        synchronized (this) {
            // The stored value becomes a cancelled result once the group is cancelled, but the
            // listener still receives the command's own result.
            commandStates.get(cmd).setResult(isCancelled()? new CommandResult.CancelledResult() : result);
            doneLatch.countDown();
            if (listener != null) {
                listener.onCommandDone(cmd, result);
            }
        }
    }

    public void setListener(CommandResultListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    @Override
    public void cancel() {
        // Holding the group's monitor keeps wrappers from being started or recorded while the loop
        // runs; commands without a wrapper yet are later counted down in startCommand.
        synchronized (this) {
            super.cancel();
            for (CommandState state : commandStates.values()) {
                if (state.command != null) {
                    runWithGate(state.command);
                }
            }
        }
    }

    // GroupedCommand.cancel() is only allowed while the cancel gate is held
    private void runWithGate(GroupedCommand<?, ?> cmd) {
        try {
            // If the gate is already set, this throws instead of cancelling; the finally block
            // then clears the gate.
            if (cancelGate.compareAndSet(false, true)) {
                cmd.cancelSafely();
            } else {
                throw new IllegalStateException("Cancel gate not released");
            }
        } finally {
            cancelGate.compareAndSet(true, false);
        }
    }

    private static class CommandState {
        private Object result;
        private GroupedCommand<?, ?> command;

        CommandState(final Object result) {
            setResult(result);
        }

        void setResult(final Object result) {
            this.result = result;
        }

        void setCommand(final GroupedCommand<?, ?> command) {
            this.command = command;
        }
    }

    @ExecutionPool(pool = ExecutionPool.Pool.SIMULTANEOUS_CMD)
    private class GroupedCommand<P, V> extends MailCommand<MailCommand<P, V>, V> {

        /**
         * Set while the wrapped command runs on the executor, so cancel can interrupt it; guarded
         * by the wrapper's own monitor.
         */
        private Future<V> future;
        private final Object lock = new Object();
        /**
         * Makes notifyResult run once per wrapper even when both cancel and onDone report, so one
         * command never counts the latch down twice.
         */
        private boolean reported;

        GroupedCommand(MailCommand<P, V> command) {
            super(command);
        }

        @Override
        protected V onExecute() {
            V result = null;
            MailCommand<P, V> cmd = getParams();
            // A CommandBatch runs directly on this wrapper's thread; any other command is
            // submitted to the executor, and this thread waits on its future.
            if (cmd instanceof CommandBatch) {
                result = cmd.execute();
            } else {
                try {
                    Future<V> future = executor.execute(cmd);
                    synchronized (this) {
                        this.future = future;
                    }
                    result = future.get();
                    synchronized (this) {
                        this.future = null;
                    }
                } catch (InterruptedException | ExecutionException | CancellationException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onDone() {
            // Takes the group lock before the wrapper lock, the same order the group's cancel path
            // uses, so the two paths cannot deadlock each other.
            synchronized (SimultaneousCommandGroup.this) {
                synchronized (this) {
                    if (!isCancelled()) {
                        reportResult();
                    }
                }
            }
        }

        @Override
        public void cancel() {
            // Only cancellation through runWithGate is accepted; a direct call throws.
            if (!cancelGate.get()) {
                throw new IllegalStateException("You should cancel this command via doCancel() method call");
            } else {
                synchronized (this) {
                    if (!isCancelled()) {
                        super.cancel();
                        // Interrupts the wrapped command if it is still on the executor, then
                        // cancels the command itself and reports at once, so the group does not
                        // wait for it to finish.
                        if (future != null) {
                            future.cancel(true);
                        }
                        getParams().cancel();
                        reportResult();
                    }
                }
            }
        }

        private void reportResult() {
            if (!reported) {
                reported = true;
                // Reports under the original command, which is the key in the group's state map.
                SimultaneousCommandGroup.this.notifyResult(getParams(), getResult());
            }
        }

        /**
         * Skips wrappers already cancelled, so cancelling the group twice does not cancel a
         * wrapper again.
         */
        private void cancelSafely() {
            synchronized (this) {
                if (!isCancelled()) {
                    cancel();
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            return lock.equals(o);
        }

        @Override
        public int hashCode() {
            return lock.hashCode();
        }
    }
}
