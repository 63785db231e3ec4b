/*
 * Stand-in for ExoPlayer 2.8's RenderersFactory (ExoPlayer is not served here). Type only.
 */
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
