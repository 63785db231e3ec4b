/*
 * Stand-in for ExoPlayer 2.8's upstream.DataSource (ExoPlayer is not served here). Types only.
 */
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
