/*
 * Stand-in for ExoPlayer 2.8's trackselection.TrackSelection (ExoPlayer is not served here). Types only.
 */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
