/*
 * Holds a list of detachables and the current target. add attaches at once when a target is set,
 * detach clears the target and calls onDetach on each, and save puts a copy of the list into a
 * Bundle that attach reads back. The expected order is attach on creation, detach on teardown,
 * save with the instance state, then attach again with that Bundle in the new instance.
 */
package ru.pelraro.mailbox.content;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Keeps the detachables of a target (a fragment, a dialog, a service) and attaches them to it
 * while it lives. save and attach carry them over the target's recreation, so work that completes
 * meanwhile reaches the new instance. An access event leaves by itself once it has completed.
 */
public class DetachableWatcher<T> {

    private static final String KEY_DETACHABLES = "detachable_watcher";

    private ArrayList<Detachable<T>> mDetachables = new ArrayList<Detachable<T>>();
    private T mTarget;

    /**
     * Attaches what was saved in savedInstanceState, if anything, and what is added from now on.
     */
    @SuppressWarnings("unchecked")
    public void attach(T target, Bundle savedInstanceState) {
        // Set before the saved items are re-added, so each of them is attached to this target at
        // once.
        mTarget = target;
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DETACHABLES)) {
            for (Detachable<T> detachable : (ArrayList<Detachable<T>>) savedInstanceState.getSerializable(KEY_DETACHABLES)) {
                add(detachable);
            }
        }
    }

    public void add(Detachable<T> detachable) {
        add(detachable, true);
    }

    /**
     * @param attachNow attach it to the target at once, when the watcher has one
     */
    public void add(Detachable<T> detachable, boolean attachNow) {
        // Uses equals, so adding the same detachable twice keeps one entry but still sets the
        // watcher again and attaches it again.
        if (!mDetachables.contains(detachable)) {
            mDetachables.add(detachable);
        }
        if (detachable instanceof BaseAccessEvent) {
            ((BaseAccessEvent<?>) detachable).setWatcher(this);
        }
        if (attachNow && mTarget != null) {
            detachable.onAttach(mTarget);
        }
    }

    public void remove(Detachable<?> detachable) {
        mDetachables.remove(detachable);
    }

    public int size() {
        return mDetachables.size();
    }

    /**
     * Detaches all from the target; they stay here to be saved.
     */
    public void detach() {
        mTarget = null;
        // Iterates over a copy, so an onDetach that removes itself from the watcher causes no
        // ConcurrentModificationException.
        for (Detachable<T> detachable : new ArrayList<Detachable<T>>(mDetachables)) {
            detachable.onDetach();
        }
    }

    public void save(Bundle outState) {
        // A fresh list, so adds or removes after saving do not change what was put in the Bundle.
        outState.putSerializable(KEY_DETACHABLES, new ArrayList<Detachable<T>>(mDetachables));
    }
}
