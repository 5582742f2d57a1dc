/*
 * execute drives the life cycle: it runs the subclass's onExecute unless cancelled, stores the
 * value, calls onDone, and returns what getResult holds. The result and the cancel flag are
 * volatile, so another thread sees a cancel or a finished result without locking.
 */
package ru.pelraro.mailbox.cmd;

/**
 * A unit of work with its parameters and, once executed, its result. Commands are equal when they
 * are of the same class with equal parameters, so a group keeps one entry for equal commands.
 */
public abstract class MailCommand<Params, Result> implements Cancellable {

    private final Params mParams;
    private volatile Result mResult;
    private volatile boolean mCancelled;

    public MailCommand(Params params) {
        mParams = params;
    }

    /**
     * Runs onExecute on the calling thread unless the command is already cancelled, keeps what it
     * returns as the result, then calls onDone in either case.
     */
    public Result execute() {
        // When the command is cancelled first, the result is not replaced, so any result a
        // subclass set earlier is what gets returned.
        if (!isCancelled()) {
            setResult(onExecute());
        }
        onDone();
        return getResult();
    }

    protected abstract Result onExecute();

    protected void onDone() {
    }

    @Override
    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public Params getParams() {
        return mParams;
    }

    public Result getResult() {
        return mResult;
    }

    protected void setResult(Result result) {
        mResult = result;
    }

    /**
     * The identity hash, for subclasses that compare by identity.
     */
    protected int superHashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass is used, not instanceof, so a subclass never equals its parent even with equal
        // parameters.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Object params = ((MailCommand<?, ?>) o).mParams;
        return mParams == null ? params == null : mParams.equals(params);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same class and equal parameters give equal hashes, and null
        // parameters count as 0.
        return 31 * getClass().hashCode() + (mParams == null ? 0 : mParams.hashCode());
    }
}
