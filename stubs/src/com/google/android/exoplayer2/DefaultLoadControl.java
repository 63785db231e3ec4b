/*
 * Stand-in for ExoPlayer 2.8's DefaultLoadControl (ExoPlayer is not served here). 
 */
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl() {
    }
}
