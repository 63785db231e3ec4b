/*
 * Stand-in for universal-image-loader 1.9.5's cache.disc.DiskCache under its obfuscated name
 * (com.b.a.a.a.a, renamed a_2 by the decompiler).
 */
package com.b.a.a.a;

import com.nostra13.universalimageloader.cache.disc.DiskCache;

public interface a_2 extends DiskCache {
}
