/*
 * Stand-in for ExoPlayer 2.8's source.LoopingMediaSource (ExoPlayer is not served here). It keeps the source it loops.
 */
package com.google.android.exoplayer2.source;

public final class LoopingMediaSource implements MediaSource {

    private final MediaSource childSource;

    public LoopingMediaSource(MediaSource childSource) {
        this.childSource = childSource;
    }
}
