/*
 * Stand-in for ExoPlayer 2.8's upstream.DefaultBandwidthMeter (ExoPlayer is not served here). 
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {

    public DefaultBandwidthMeter() {
    }
}
