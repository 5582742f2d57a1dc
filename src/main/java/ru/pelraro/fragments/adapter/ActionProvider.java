/*
 * A single callback that ItemAction invokes right after a button's action has run.
 */
package ru.pelraro.fragments.adapter;

/**
 * Told when an action of a row's quick actions has run, so the actions can be closed.
 */
public interface ActionProvider {

    void onActionPerformed();
}
