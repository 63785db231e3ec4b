/*
 * Looks up the advertising ID. It returns the value last saved under the "ad_id" key straight
 * away. When Google Play services report SUCCESS, it also starts a background thread that fetches
 * a fresh ID, saves it and writes it to the shared static adId, so only a later call sees the new
 * value. With nothing saved and no earlier fetch, the result is "". getAdIdParam wraps the same
 * result as a query parameter.
 */
package com.dorretec.android.device;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorretec.android.storage.PrefStore;

import java.io.IOException;

public class AdIdProvider {
    public static String serverUrl = "http://mtag.example";
    public static String sdkVersion = "3.1";
    
    public static PrefStore prefs ;
    public static String adId = "";
    public static String adIdCache = "";
    
    public static String getAdId(final Context context) {
        // A new PrefStore is built on every call and replaces the shared static one that the
        // background thread writes through.
        prefs = new PrefStore(context);

        if (prefs != null) {

            String id = "";
            if (prefs.contains("ad_id")) {
                id = prefs.getString("ad_id");
                adId = id;
            }

            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {

                new Thread(new Runnable() {
                    public void run() {

                        try {

                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            if(adInfo!=null){
                                String id = adInfo.getId();

                                if(prefs!=null){
                                    prefs.putString("ad_id", id);
                                }

                                adId = id;
                            }
                        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException exception) {
                        }

                    }
                }).start();

            }
        }
        return adId;
    }
    
    
    public static String getAdIdParam(Context context) {
        // There is no leading ampersand, so the result can be the first parameter of a query; each
        // call also starts a new fetch.
        return "d_adid=" + getAdId(context);
    }
    
    
}
