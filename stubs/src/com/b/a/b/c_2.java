/*
 * Stand-in for universal-image-loader 1.9.5's core.DisplayImageOptions and its Builder under their
 * obfuscated names (com.b.a.b.c, renamed c_2 by the decompiler). The real class is final, so this
 * one carries the real options built by the real Builder.
 */
package com.b.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public final class c_2 {

    final DisplayImageOptions real;

    c_2(DisplayImageOptions real) {
        this.real = real;
    }

    /** DisplayImageOptions.Builder */
    public static class a {

        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        public a() {
        }

        /** showImageOnLoading(int) */
        public a a(int imageRes) {
            builder.showImageOnLoading(imageRes);
            return this;
        }

        /** showImageForEmptyUri(int) */
        public a b(int imageRes) {
            builder.showImageForEmptyUri(imageRes);
            return this;
        }

        /** showImageOnFail(int) */
        public a c(int imageRes) {
            builder.showImageOnFail(imageRes);
            return this;
        }

        /** resetViewBeforeLoading(boolean) */
        public a a(boolean reset) {
            builder.resetViewBeforeLoading(reset);
            return this;
        }

        /** cacheInMemory(boolean) */
        public a b(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        /** cacheOnDisk(boolean) */
        public a c(boolean cache) {
            builder.cacheOnDisk(cache);
            return this;
        }

        /** build() */
        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
