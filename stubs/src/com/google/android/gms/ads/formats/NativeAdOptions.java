/*
 * Stand-in for play-services-ads (not served here; no ad ever fills): formats.NativeAdOptions and its Builder.
 */
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static final class Builder {

        public Builder() {
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
