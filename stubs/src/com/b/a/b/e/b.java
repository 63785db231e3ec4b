/*
 * Stand-in for universal-image-loader 1.9.5's core.imageaware.ImageViewAware under its obfuscated
 * name: it is the real ImageViewAware.
 */
package com.b.a.b.e;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class b extends ImageViewAware {

    public b(ImageView imageView, boolean checkActualViewSize) {
        super(imageView, checkActualViewSize);
    }
}
