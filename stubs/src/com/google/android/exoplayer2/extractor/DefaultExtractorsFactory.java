/*
 * Stand-in for ExoPlayer 2.8's extractor.DefaultExtractorsFactory (ExoPlayer is not served here). 
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {

    public DefaultExtractorsFactory() {
    }
}
