/*
 * Contract for objects that a holder gives a target through onAttach and later releases from it
 * through onDetach.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Holds a target (a fragment, a service) only while it is attached, so a long-running job never
 * keeps a destroyed target. Serializable so a watcher can keep it over the target's recreation.
 */
public interface Detachable<T> extends Serializable {

    void onAttach(T target);

    void onDetach();
}
