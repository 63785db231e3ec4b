/*
 * Stand-in for ExoPlayer 2.8's source.MediaSource (ExoPlayer is not served here). Type only.
 */
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
