/*
 * Stand-in for the NASWall offerwall SDK's NASWall under its obfuscated member names (the SDK is
 * not available here). The wall has no campaigns: listing reports an empty list, and joining
 * reports an error, each on the main thread.
 */
package com.nextapps.naswall;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class NASWall {

    /** Error code reported when a campaign can't be joined. */
    public static final int ERROR_NOT_AVAILABLE = -1;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private NASWall() {
    }

    /** The campaign list callback. */
    public interface a {
        /** the list failed, with an error code */
        void a(int result);

        /** the list */
        void a(ArrayList<com.nextapps.naswall.a> campaigns);
    }

    /** The join callback. */
    public interface c {
        /** joined, with the reward URI scheme */
        void a(com.nextapps.naswall.a campaign, String rewardScheme);

        /** could not join, with an error code */
        void a(com.nextapps.naswall.a campaign, int errorCode);

        /** completed */
        void a(com.nextapps.naswall.a campaign);
    }

    /** Sets the wall up for the activity. */
    public static void a(Activity activity, boolean testMode) {
    }

    /** Lists the campaigns for the user: there are none. */
    public static void a(Activity activity, String userId, final NASWall.a listener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(new ArrayList<com.nextapps.naswall.a>());
                }
            }
        });
    }

    /** Joins a campaign: it can't be joined. */
    public static void a(Context context, final com.nextapps.naswall.a campaign, final NASWall.c listener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(campaign, ERROR_NOT_AVAILABLE);
                }
            }
        });
    }
}
