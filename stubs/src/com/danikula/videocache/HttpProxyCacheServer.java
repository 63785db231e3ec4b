/*
 * Stand-in for AndroidVideoCache's HttpProxyCacheServer (not served here): it runs no caching
 * proxy and hands back the original URL, so players read the media straight from its server.
 */
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {

    private final long maxCacheSize;

    private HttpProxyCacheServer(Builder builder) {
        this.maxCacheSize = builder.maxCacheSize;
    }

    public String getProxyUrl(String url) {
        return url;
    }

    /** The obfuscated alias of getProxyUrl(String). */
    public String a(String url) {
        return getProxyUrl(url);
    }

    public static final class Builder {

        private final Context context;
        private long maxCacheSize = 512 * 1024 * 1024;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder maxCacheSize(long maxSize) {
            this.maxCacheSize = maxSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
