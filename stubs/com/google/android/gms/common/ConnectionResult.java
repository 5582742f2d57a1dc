package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for Play services' connection result: why a connection failed. The stand-in
 * GoogleApiClient never connects and reports nothing, so none is made.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }

    /** Whether the connection succeeded. */
    public boolean b() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Always throws here; Play services starts the resolution activity instead.
        throw new IntentSender.SendIntentException("No Play services on this machine");
    }
}
