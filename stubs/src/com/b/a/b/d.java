/*
 * Stand-in for universal-image-loader 1.9.5's core.ImageLoader under the obfuscated name that the
 * Kotlin files kept (com.b.a.b.d). It is the real ImageLoader; d_2 extends it, so a d_2 can be
 * handed to Kotlin code typed d.
 */
package com.b.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d extends ImageLoader {

    protected d() {
        super();
    }

    /** displayImage(String, ImageView) */
    public void a(String uri, ImageView imageView) {
        displayImage(uri, imageView);
    }
}
