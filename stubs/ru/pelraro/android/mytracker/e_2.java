package ru.pelraro.android.mytracker;

import ru.pelraro.android.mytracker.d.g;

/**
 * Stand-in for the install tracker's settings. The stand-in tracker sends nothing off this
 * machine, so no setting is read.
 */
public class e_2 {

    public void a(boolean enabled) {
    }

    /** Sets the custom parameters sent with tracking events. */
    public void a(g params) {
    }

    /** Chooses the tracker's alternative host. */
    public void b(boolean useAlternativeHost) {
    }
}
