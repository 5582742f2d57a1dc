package ru.pelraro.mailbox.cmd;

/**
 * A result that carries nothing but that the command completed.
 */
public class EmptyResult {
}
