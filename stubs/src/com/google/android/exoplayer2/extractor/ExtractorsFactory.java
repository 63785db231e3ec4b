/*
 * Stand-in for ExoPlayer 2.8's extractor.ExtractorsFactory (ExoPlayer is not served here). Type only.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
