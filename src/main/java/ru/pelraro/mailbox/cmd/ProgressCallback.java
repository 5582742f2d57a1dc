/*
 * A single-method listener that a reporting command calls with each progress value.
 */
package ru.pelraro.mailbox.cmd;

/**
 * Receives the progress a command reports, on the command's thread.
 */
public interface ProgressCallback<T> {

    void updateProgress(T progress);
}
