/*
 * Stand-in for ExoPlayer 2.8's trackselection.TrackSelectionArray (ExoPlayer is not served here). Type only.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
