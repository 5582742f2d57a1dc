/*
 * Narrows FragmentAccessEvent to dialog fragments and adds only the type bound; completion and
 * refusal handling are inherited unchanged.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.DialogFragment;

/**
 * An access event of a dialog, which shows progress while the work runs.
 */
public abstract class DialogFragmentAccessEvent<T extends DialogFragment> extends FragmentAccessEvent<T> {

    private static final long serialVersionUID = -2035813560829553520L;

    protected DialogFragmentAccessEvent(T dialog) {
        super(dialog);
    }
}
