/*
 * Two constants that a Param annotation names to choose where its value is sent.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * Where a {@link Param} goes: the query of the URL or the form body.
 */
public enum HttpMethod {
    GET, POST
}
