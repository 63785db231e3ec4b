/*
 * Stand-in for the Tapjoy SDK (not available here; it never connects and has no content): TJPlacement. A content request fails: the listener is told
 * onRequestFailure on the main thread, and no content is ever ready or shown.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {

    private final String placementName;
    private final TJPlacementListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.placementName = placementName;
        this.listener = listener;
    }

    public String getName() {
        return placementName;
    }

    public void requestContent() {
        final TJPlacement placement = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestFailure(placement, new TJError(0,
                            Tapjoy.isConnected() ? "No content available" : "Tapjoy is not connected"));
                }
            }
        });
    }

    public void showContent() {
    }
}
