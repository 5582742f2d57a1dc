package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Stand-in for Play services' advertising id client. This machine has no Play services and no
 * advertising id, so the info it returns holds none.
 */
public final class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Never blocks or throws here; Play services' call blocks and throws when the services are
        // missing.
        return new Info();
    }

    public static final class Info {

        private Info() {
        }

        /** The advertising id; null, as there is none here. */
        public String getId() {
            return null;
        }
    }
}
