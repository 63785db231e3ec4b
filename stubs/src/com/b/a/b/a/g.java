/*
 * Stand-in for universal-image-loader 1.9.5's core.assist.QueueProcessingType under its obfuscated
 * name; each constant maps onto the real one.
 */
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public enum g {
    FIFO(QueueProcessingType.FIFO),
    LIFO(QueueProcessingType.LIFO);

    public final QueueProcessingType real;

    g(QueueProcessingType real) {
        this.real = real;
    }
}
