/*
 * Stand-in for play-services-ads (not served here; no ad ever fills): AdListener, whose callbacks do nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
