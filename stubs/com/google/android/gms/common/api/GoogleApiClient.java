package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' API client. This machine has no Play services, so the client never
 * connects and calls none of its callbacks.
 */
public class GoogleApiClient {

    private GoogleApiClient() {
    }

    /** Connects. */
    public void a() {
    }

    /** Disconnects. */
    public void b() {
    }

    /** Whether the client is connected. */
    public boolean c() {
        return false;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle data);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        /**
         * The callbacks are dropped here, so onConnected never fires, unlike Play services.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Takes a name string here; Play services' addApi takes an Api object.
         */
        public Builder addApi(String api, Object options) {
            return this;
        }

        /** Adds a scope. */
        public Builder a(String scope) {
            return this;
        }

        /** Builds the client. */
        public GoogleApiClient b() {
            return new GoogleApiClient();
        }
    }
}
