/*
 * BaseAccessEvent implements this interface: its onAccessed reruns the refused work through its
 * accessor, and its onCancelled returns false.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Told what became of an access that was refused: the user signed in or unlocked the folder
 * (onAccessed), gave up (onCancelled), or the refusal is being shown (onAccessDenied).
 * Serializable, so a screen can keep it over its recreation.
 */
public interface AccessCallBack extends Serializable {

    void onAccessed();

    /**
     * Returns whether the cancel was handled here.
     */
    boolean onCancelled();

    void onAccessDenied();
}
