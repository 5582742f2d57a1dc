/*
 * Exposes a row's id to generic code such as the merger delegate.
 */
package ru.pelraro.mailbox.content;

/**
 * A stored row that can be told apart by its id.
 */
public interface Identifier<T> {

    T getId();

    void setId(T id);
}
