/*
 * Stand-in for ExoPlayer 2.8's DefaultRenderersFactory (ExoPlayer is not served here). 
 */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {

    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
