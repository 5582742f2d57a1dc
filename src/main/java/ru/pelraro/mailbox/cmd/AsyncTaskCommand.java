/*
 * Wraps another command so that it runs on an AsyncTask through AsyncCommandRunner instead of on
 * the calling thread. onExecute only starts the task and returns null at once, so this command's
 * own result is always null, and the wrapped command's result stays with that command. mRunning is
 * set true when the task starts and false in onDone. Completion and cancellation of the background
 * task both reach the onAsyncCommandCompleted hook.
 */
package ru.pelraro.mailbox.cmd;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "AsyncTaskCmd")
public class AsyncTaskCommand extends MailCommand<Void, ExecutionResult> {

    private final static Log LOG = Log.getLog(AsyncTaskCommand.class);
    private final MailCommand mCommand;
    /**
     * True from onExecute until onDone; it says nothing about whether the background task has
     * actually finished.
     */
    private boolean mRunning;

    public AsyncTaskCommand(MailCommand<?, ?> command) {
        super(null);
        mCommand = command;
    }


    public boolean isAsyncCmdRunning() {
        return mRunning;
    }

    protected void setAsyncCmdRunning(boolean running) {
        mRunning = running;
    }

    @Override
    protected ExecutionResult onExecute() {
    	mRunning = true;
    	// The wrapped command is handed to the task as a one-element array, which doInBackground
    	// runs through executeCommands.
    	AsyncCommandRunner.execute(new AsyncExecutionTask(), new MailCommand[]{mCommand});
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class AsyncExecutionTask extends AsyncTask<MailCommand, Object, Void> {
    	
    	@Override
    	protected Void doInBackground(MailCommand... commands) {
    		return executeCommands(commands);
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}
    	
    	@Override
    	protected void onPostExecute(Void nothing) {
    		onTaskCompleted(nothing);
    	}
    	
    	@Override
    	protected void onCancelled() {
    	}
    	
    	@Override
    	protected void onCancelled(Void result) {
    		onTaskCancelled(result);
    	}
    	
    	protected Void executeCommands(MailCommand... commands) {
    		// Commands run one after another on the background thread; an exception from one ends
    		// the loop.
    		for (MailCommand command : commands) {
                command.execute();
            }
    		return null;
    	}
    	
    	/**
    	 * Runs on the main thread after doInBackground returns and calls the completion hook.
    	 */
    	protected void onTaskCompleted(Void nothing) {
    		super.onPostExecute(nothing);
    		onAsyncCommandCompleted();
    	}
    	
    	/**
    	 * Cancellation calls the same hook as normal completion, so subclasses cannot tell the two
    	 * apart through it.
    	 */
    	protected void onTaskCancelled(Void result) {
    		onAsyncCommandCompleted();
    		super.onCancelled(result);
    	}
    }

    @Override
    protected void onDone() {
    	mRunning = false;
    }

    @Override
    public void cancel() {
    	super.cancel();
    	// Cancelling the wrapper also cancels the wrapped command, which may already be running on
    	// the background thread.
    	mCommand.cancel();
    }
    
    /**
     * Empty by default; subclasses override it to react when the background task finishes or is
     * cancelled.
     */
    protected void onAsyncCommandCompleted() {    	
    }

    public MailCommand getmCommand() {
        return mCommand;
    }

    @Override
    public String toString() {
        return "Async " + mCommand;
    }

    @Override
    public int hashCode() {
        // Together with identity-based equals, each wrapper instance counts as distinct even when
        // two wrap the same command.
        return superHashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }
    
    
}
