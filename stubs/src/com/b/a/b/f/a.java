/*
 * Stand-in for universal-image-loader 1.9.5's core.listener.ImageLoadingListener under its
 * obfuscated name. com.b.a.b.d_2 wraps it in the real listener.
 */
package com.b.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

public interface a {

    /** onLoadingStarted */
    void a(String imageUri, View view);

    /** onLoadingFailed */
    void a(String imageUri, View view, com.b.a.b.a.b failReason);

    /** onLoadingComplete */
    void a(String imageUri, View view, Bitmap loadedImage);

    /** onLoadingCancelled */
    void b(String imageUri, View view);
}
