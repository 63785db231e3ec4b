/*
 * Stand-in for ExoPlayer 2.8's upstream.TransferListener (ExoPlayer is not served here). Type only.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
