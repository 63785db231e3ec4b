/*
 * Stand-in for universal-image-loader 1.9.5's core.ImageLoader under its obfuscated name
 * (com.b.a.b.d, renamed d_2 by the decompiler). It is a real ImageLoader: every call hands on to
 * the real library, so images load through universal-image-loader. The singleton a() is also what
 * the real ImageLoader.getInstance() returns, so the code that uses the real name and the code
 * that uses this name share one loader, one configuration and one set of caches.
 */
package com.b.a.b;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class d_2 extends d {

    /** A loader of its own, with its own configuration (see a() for the shared one). */
    public d_2() {
        super();
    }

    /**
     * getInstance(): the one loader shared with ImageLoader.getInstance(). If the real class
     * already made a plain instance, this one takes its place and keeps its state.
     */
    public static d_2 a() {
        synchronized (ImageLoader.class) {
            try {
                Field field = ImageLoader.class.getDeclaredField("instance");
                field.setAccessible(true);
                Object current = field.get(null);
                if (current instanceof d_2) {
                    return (d_2) current;
                }
                d_2 loader = new d_2();
                if (current != null) {
                    for (Field f : ImageLoader.class.getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            f.set(loader, f.get(current));
                        }
                    }
                }
                field.set(null, loader);
                return loader;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** init(ImageLoaderConfiguration) */
    public void a(e_2 configuration) {
        init(configuration == null ? null : configuration.real);
    }

    /** isInited() */
    public boolean b() {
        return isInited();
    }

    /** getMemoryCache() */
    public MemoryCache c() {
        return getMemoryCache();
    }

    /** clearMemoryCache() */
    public void d() {
        clearMemoryCache();
    }

    /** getDiskCache() */
    public DiskCache e() {
        return getDiskCache();
    }

    /** clearDiskCache() */
    public void f() {
        clearDiskCache();
    }

    /** displayImage(String, ImageView, DisplayImageOptions) */
    public void a(String uri, ImageView imageView, c_2 options) {
        displayImage(uri, imageView, options == null ? null : options.real);
    }

    /** displayImage(String, ImageView, ImageLoadingListener) */
    public void a(String uri, ImageView imageView, com.b.a.b.f.a listener) {
        displayImage(uri, imageView, listener(listener));
    }

    /** displayImage(String, ImageAware) */
    public void a(String uri, ImageAware imageAware) {
        displayImage(uri, imageAware);
    }

    /** displayImage(String, ImageAware, DisplayImageOptions) */
    public void a(String uri, ImageAware imageAware, c_2 options) {
        displayImage(uri, imageAware, options == null ? null : options.real);
    }

    /** loadImage(String, ImageLoadingListener) */
    public void a(String uri, com.b.a.b.f.a listener) {
        loadImage(uri, listener(listener));
    }

    /** The real listener that reports to the obfuscated one. */
    static ImageLoadingListener listener(final com.b.a.b.f.a listener) {
        if (listener == null) {
            return null;
        }
        return new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.a(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.a(imageUri, view, failReason == null ? null : new com.b.a.b.a.b(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.a(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.b(imageUri, view);
            }
        };
    }
}
