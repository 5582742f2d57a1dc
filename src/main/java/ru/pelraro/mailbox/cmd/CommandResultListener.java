/*
 * Callback through which a finished command and its typed result are reported.
 */
package ru.pelraro.mailbox.cmd;

public interface CommandResultListener {

    <T> void onCommandDone(MailCommand<?, T> command, T result);
}
