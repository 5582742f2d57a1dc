/*
 * The callback a list uses to learn that a server load has begun.
 */
package ru.pelraro.mailbox.content;

/**
 * Told when messages start to load from the server.
 */
public interface OnStartLoadingMessage {

    void onStartLoading();
}
