/*
 * Stand-in for the Tapjoy SDK (not available here; it never connects and has no content): Tapjoy. connect() reports onConnectFailure on the main thread.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public final class Tapjoy {

    private static String userId;
    private static boolean debugEnabled;

    private Tapjoy() {
    }

    public static boolean isConnected() {
        return false;
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags,
            final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnectFailure();
                }
            }
        });
        return false;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void setUserID(String id) {
        userId = id;
    }
}
