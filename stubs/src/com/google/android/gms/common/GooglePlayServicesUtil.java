/*
 * Stand-in for play-services-base's GooglePlayServicesUtil: Google Play services is not available
 * here, so it reports SERVICE_MISSING.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
