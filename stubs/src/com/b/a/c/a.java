/*
 * Stand-in for universal-image-loader 1.9.5's utils.DiskCacheUtils under its obfuscated name:
 * static calls handed on to the real class.
 */
package com.b.a.c;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;

public final class a {

    private a() {
    }

    /** findInCache(String, DiskCache) */
    public static File a(String imageUri, DiskCache diskCache) {
        return DiskCacheUtils.findInCache(imageUri, diskCache);
    }

    /** removeFromCache(String, DiskCache) */
    public static boolean b(String imageUri, DiskCache diskCache) {
        return DiskCacheUtils.removeFromCache(imageUri, diskCache);
    }
}
