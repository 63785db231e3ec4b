/*
 * Stand-in for play-services-ads (not served here; no ad ever fills): formats.UnifiedNativeAd. No instance is ever made here, since no native ad
 * loads.
 */
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract void destroy();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
