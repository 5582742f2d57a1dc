/*
 * Holds one process-wide runner. It wraps each submitted command in a task, parks the task while
 * stopped or hands it to a cached thread pool, and posts the callback to the main thread once the
 * command finishes or fails. Every submitted command stays in an identity set from submission
 * until its task ends, and cancelAll walks that set. The stopped flag, the set and the pending
 * list are guarded by the runner's lock, and tasks always go to the pool outside that lock.
 */
package ru.pelraro.mailbox.async.runner;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.mailbox.cmd.CommandBatch;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.executor.pool.CommandExecutor;
import ru.pelraro.mailbox.executor.pool.PoolCommandExecutor;
import ru.pelraro.util.log.Log;

/**
 * Runs commands in the background and tells their callbacks on the main thread. A batch runs on a
 * thread of the runner and sends its commands to their pools; any other command runs on its pool.
 * While stopped, submitted commands wait until the runner is started again.
 */
@Log.LogConfig(logLevel = Log.Level.W, logTag = "AsyncCommandRunner")
public class AsyncCommandRunner {

    private static final Log LOG = Log.getLog(AsyncCommandRunner.class);
    private static final AsyncCommandRunner sInstance = new AsyncCommandRunner();

    private final ExecutorService mRunner = Executors.newCachedThreadPool();
    private final CommandExecutor mExecutor = new PoolCommandExecutor();
    /**
     * Identity rather than equals, so two equal commands submitted together are tracked and
     * cancelled separately.
     */
    private final Set<MailCommand<?, ?>> mCommands = Collections.newSetFromMap(new IdentityHashMap<MailCommand<?, ?>, Boolean>());
    /**
     * Tasks submitted while stopped, kept in submission order; setStopped(false) hands them to the
     * pool.
     */
    private final List<Runnable> mPending = new ArrayList<>();
    private boolean mStopped;

    /**
     * Told on the main thread once the command is done, cancelled or not.
     */
    public interface CommandCallback {

        void onCommandComplete(MailCommand command);
    }

    public static AsyncCommandRunner getInstance() {
        return sInstance;
    }

    /**
     * Runs the task on the shared thread pool, so tasks do not wait for each other.
     */
    public static <P> void execute(AsyncTask<P, ?, ?> task, P[] params) {
        // The shared pool replaces AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * The callback may be null.
     */
    public void execute(final MailCommand<?, ?> command, final CommandCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (command instanceof CommandBatch) {
                        command.execute();
                    } else {
                        // Blocks this runner thread until the pool finishes the command, so the
                        // callback only follows completion.
                        mExecutor.execute(command).get();
                    }
                } catch (Exception e) {
                    // A failure is only logged; removal and the callback still happen, so the
                    // caller must read the command's result.
                    LOG.error("Command " + command + " failed: " + e);
                }
                synchronized (AsyncCommandRunner.this) {
                    mCommands.remove(command);
                }
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCommandComplete(command);
                        }
                    });
                }
            }
        };
        synchronized (this) {
            // Added before the stopped check so a parked command can still be cancelled; it stays
            // parked until the runner is started again.
            mCommands.add(command);
            if (mStopped) {
                mPending.add(task);
                return;
            }
        }
        mRunner.execute(task);
    }

    /**
     * Cancels every command submitted and not yet done; their callbacks are still told.
     */
    public void cancelAll() {
        List<MailCommand<?, ?>> commands;
        synchronized (this) {
            commands = new ArrayList<MailCommand<?, ?>>(mCommands);
        }
        // Cancels a copy of the set, outside the lock, so commands that finish meanwhile can still
        // remove themselves.
        for (MailCommand<?, ?> command : commands) {
            command.cancel();
        }
    }

    public void setStopped(boolean stopped) {
        List<Runnable> pending;
        synchronized (this) {
            mStopped = stopped;
            // Stopping only parks later submissions; tasks already handed to the pool keep
            // running.
            if (stopped) {
                return;
            }
            pending = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Runnable task : pending) {
            mRunner.execute(task);
        }
    }
}
