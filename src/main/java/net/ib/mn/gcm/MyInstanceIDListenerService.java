/*
 * Receives Firebase token refresh callbacks and only logs them; no token is fetched or sent here.
 */
package net.ib.mn.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

import net.ib.mn.utils.Util;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        Util.log("FCM onTokenRefresh");
    }
}
