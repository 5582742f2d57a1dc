/*
 * Base class with empty attach, start and stop hooks for subclasses to override.
 */
package ru.pelraro.callbacks;

import android.content.Context;

public class LifecycleListener {

    public void onAttach(Context context) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

}
