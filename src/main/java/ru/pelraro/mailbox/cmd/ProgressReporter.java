/*
 * Pairs registering ProgressCallback listeners with reading back the list of registered listeners
 * that the command notifies.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;

/**
 * A command that reports progress to the callbacks added to it.
 */
public interface ProgressReporter<T> {

    void addProgressListener(ProgressCallback<T> callback);

    List<ProgressCallback<T>> getProgressListeners();
}
