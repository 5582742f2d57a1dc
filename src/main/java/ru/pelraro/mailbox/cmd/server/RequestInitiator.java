/*
 * Plain constant set; the constants carry no behaviour or data.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * Who asked for a request: the app on its own, the user by hand, or a background sync.
 */
public enum RequestInitiator {
    STANDARD, MANUAL, BACKGROUND
}
