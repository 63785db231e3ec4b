/*
 * Reports whether Wi-Fi or mobile data is connected; constructing it also starts an advertising ID
 * refresh through AdRequestParams.getAdId.
 */
package com.dorretec.android.sensors;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorretec.android.device.AdRequestParams;

public class NetworkStatus {
    Context context;
    public NetworkStatus(Context context){
        AdRequestParams.getAdId(context);
        this.context=context;
    }
    public boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Without a mobile NetworkInfo, only Wi-Fi decides. In both branches, networks that are
        // still connecting count as not connected.
        if(networkInfoMobile==null){
            if((networkInfoWifi!=null && networkInfoWifi.isConnected())){
                return true;
            }
            else {
                return false;
            }
        }
        return ((networkInfoMobile.isConnected()) || (networkInfoWifi!=null && networkInfoWifi.isConnected()));

    }
}
