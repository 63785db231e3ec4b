/*
 * Stand-in for universal-image-loader 1.9.5's core.ImageLoaderConfiguration and its Builder under
 * their obfuscated names (com.b.a.b.e, renamed e_2 by the decompiler). The real class is final, so
 * this one carries the real configuration built by the real Builder.
 */
package com.b.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public final class e_2 {

    final ImageLoaderConfiguration real;

    e_2(ImageLoaderConfiguration real) {
        this.real = real;
    }

    /** ImageLoaderConfiguration.Builder */
    public static class a {

        private final ImageLoaderConfiguration.Builder builder;

        public a(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        /** defaultDisplayImageOptions(DisplayImageOptions) */
        public a a(c_2 options) {
            builder.defaultDisplayImageOptions(options == null ? null : options.real);
            return this;
        }

        /** diskCache(DiskCache) */
        public a a(com.b.a.a.a.a_2 diskCache) {
            builder.diskCache(diskCache);
            return this;
        }

        /** tasksProcessingOrder(QueueProcessingType) */
        public a a(com.b.a.b.a.g type) {
            builder.tasksProcessingOrder(type == null ? null : type.real);
            return this;
        }

        /** build() */
        public e_2 a() {
            return new e_2(builder.build());
        }
    }
}
