/*
 * Stand-in for ExoPlayer 2.8's upstream.DefaultDataSourceFactory (ExoPlayer is not served here). It keeps its user agent.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;

    public DefaultDataSourceFactory(Context context, String userAgent,
            TransferListener<? super DataSource> listener) {
        this.context = context;
        this.userAgent = userAgent;
        this.listener = listener;
    }
}
