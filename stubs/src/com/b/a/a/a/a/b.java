/*
 * Stand-in for universal-image-loader 1.9.5's cache.disc.impl.LimitedAgeDiskCache under its
 * obfuscated name: it is the real cache (maxAge in seconds).
 */
package com.b.a.a.a.a;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;

import java.io.File;

public class b extends LimitedAgeDiskCache implements com.b.a.a.a.a_2 {

    public b(File cacheDir, long maxAge) {
        super(cacheDir, maxAge);
    }
}
