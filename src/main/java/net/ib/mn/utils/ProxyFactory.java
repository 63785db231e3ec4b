/*
 * Hands out one shared HttpProxyCacheServer, built on first use with a cache limit of 256 MB.
 */
package net.ib.mn.utils;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

public class ProxyFactory {

    private static HttpProxyCacheServer proxy;

    public static HttpProxyCacheServer getProxy(Context context) {
        // The context passed on the first call builds the proxy; contexts passed later are
        // ignored.
        return proxy == null ? (proxy = createProxy(context)) : proxy;
    }
    private static HttpProxyCacheServer createProxy(Context context) {
        return new HttpProxyCacheServer.Builder(context)
                .maxCacheSize(256 * 1024 * 1024)
                .build();
    }
}
