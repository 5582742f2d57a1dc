package ru.pelraro.mailbox.cmd;

/**
 * Cancelable object that could be cancelled. 
 *
 */
public interface Cancellable {

    /**
     * Cancel the execution.
     */
    public void cancel();

}
