/*
 * Stand-in for universal-image-loader 1.9.5's utils.MemoryCacheUtils under its obfuscated name:
 * static calls handed on to the real class.
 */
package com.b.a.c;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

public final class e {

    private e() {
    }

    /** findCachedBitmapsForImageUri(String, MemoryCache) */
    public static List<Bitmap> a(String imageUri, MemoryCache memoryCache) {
        return MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, memoryCache);
    }

    /** removeFromCache(String, MemoryCache) */
    public static void b(String imageUri, MemoryCache memoryCache) {
        MemoryCacheUtils.removeFromCache(imageUri, memoryCache);
    }
}
