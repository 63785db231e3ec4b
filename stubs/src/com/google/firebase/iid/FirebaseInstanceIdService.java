/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceIdService (Firebase is not available here):
 * a plain Service; no token refresh ever comes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
