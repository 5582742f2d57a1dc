package ru.pelraro.android.mytracker.d;

/**
 * Stand-in for the install tracker's custom parameters. The stand-in tracker sends nothing off
 * this machine, so they are not kept.
 */
public class g {

    /** Sets the account names on the device. */
    public void a(String[] accounts) {
    }
}
