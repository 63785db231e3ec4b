/*
 * Stand-in for the Tapjoy SDK (not available here; it never connects and has no content): TJConnectListener.
 */
package com.tapjoy;

public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
