/*
 * Callers may attach, detach or swap the target between updates, and volatile makes the main
 * thread see the latest value. Subclasses implement handleProgress and reach the target through
 * getProgressTarget.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Looper;

import ru.pelraro.mailbox.cmd.ProgressCallback;

/**
 * Hands the progress a command reports, on the main thread, to the attached target; progress that
 * arrives while no target is attached is dropped.
 */
public abstract class ProgressDetachable<T> implements ProgressCallback<T>, Detachable<Object> {

    /**
     * Transient, so a deserialized instance has no target until onAttach.
     */
    private transient volatile Object mTarget;

    public ProgressDetachable(Object target) {
        mTarget = target;
    }

    protected abstract void handleProgress(T progress);

    public Object getProgressTarget() {
        return mTarget;
    }

    @Override
    public void updateProgress(final T progress) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it was posted, so a detach in between
                // drops that update.
                if (mTarget != null) {
                    handleProgress(progress);
                }
            }
        });
    }

    @Override
    public void onAttach(Object target) {
        mTarget = target;
    }

    @Override
    public void onDetach() {
        mTarget = null;
    }
}
