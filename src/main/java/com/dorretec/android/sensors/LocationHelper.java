/*
 * Tracks the device position and exposes it to other classes through public static strings.
 * startLocationUpdates registers one shared listener with both the network and GPS providers,
 * using a 1000 ms minimum interval and a 1 m minimum distance. Each fix writes latitude and
 * longitude as text and starts a background reverse-geocode that sets postalCode.
 * startLocationUpdates must run first, since it supplies the context the geocoder uses;
 * stopLocationUpdates unregisters the listener.
 */
package com.dorretec.android.sensors;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class LocationHelper {

    private static LocationManager locationManager;
    /**
     * Written by geocode threads under the class lock; volatile makes each new value visible to
     * readers on other threads without taking the lock.
     */
    public static volatile String postalCode = "";
    public static String latitude = "";
    public static String longitude = "";
    private static Context appContext = null;
    private static boolean debugEnabled = false;
    /**
     * The number given to the latest geocode lookup started; geocodeApplied below holds the number
     * of the latest one whose postal code was stored. Both are guarded by the class lock.
     */
    private static int geocodeRequests = 0;
    private static int geocodeApplied = 0;

    private static LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // Both branches store the coordinates the same way; a GPS fix also logs them when
            // debugging is on. Values use Double's default text, e.g. "12.5".
            if (location != null && location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                // Set Latitude - longitude
                latitude = "" + (location.getLatitude());
                longitude = "" + (location.getLongitude());
                if (debugEnabled)
                    Log.i("ADSDK", "get onLocationChanged() m_strlatitude : " + latitude + ", m_strlongitude : " + longitude);
            } else {
                latitude = "" + (location.getLatitude());
                longitude = "" + (location.getLongitude());
            }

            try {
                // Any failure in starting the lookup is ignored and the previous postal code
                // stays.
                reverseGeocode(location.getLatitude(), location.getLongitude());
            } catch (Exception e) {
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // do nothing
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // do nothing
        }
    };

    public static void stopLocationUpdates() {
        if (locationManager != null) {
            // Removes the listener from both providers at once; before any start call this does
            // nothing.
            locationManager.removeUpdates(locationListener);
        }
    }

    public static void startLocationUpdates(Context context, boolean logDebug) {
        debugEnabled = logDebug;
        appContext = context;
        // The LocationManager comes from the first context only, while appContext is replaced on
        // every call.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            // Each provider is requested in its own try, so if one fails, for instance through a
            // missing permission or an absent provider, the other can still register.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    1000L, // each 1 seconds
                    1.0f, // by 1 meter
                    locationListener);
        } catch (Exception e) {
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    1000L, // each 1 seconds
                    1.0f, // by 1 meter
                    locationListener);

        } catch (Exception e) {
        }
    }


    private static void reverseGeocode(final double latitude, final double longitude) {
        final int request;
        // Numbers are handed out under the class lock, so each lookup gets a distinct, increasing
        // value.
        synchronized (LocationHelper.class) {
            request = ++geocodeRequests;
        }
        new Thread(new Runnable() {
            public void run() {

                Geocoder geocoder = new Geocoder(appContext, Locale.getDefault());

                if (geocoder != null) {
                    try {
                        // Asks for at most one address. An empty list makes get(0) throw, which
                        // lands in the catch and leaves the postal code unchanged.
                        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        Address address = addresses.get(0);
                        if (address.getPostalCode() != null) {
                            synchronized (LocationHelper.class) {
                                // Applies a result only if it is newer than the last one applied.
                                // If lookup 2 finishes before lookup 1, geocodeApplied becomes 2
                                // and lookup 1's later result is dropped. Hyphens are removed, so
                                // "123-4567" becomes "1234567".
                                if (request > geocodeApplied) {
                                    geocodeApplied = request;
                                    postalCode = address.getPostalCode().replace("-", "");
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (debugEnabled)
                            Log.e("ADSDK", "get postnumber fail : " + e.toString());
                    }
                }
            }
        }).start();
    }
}
