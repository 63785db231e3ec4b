/*
 * Stand-in for universal-image-loader 1.9.5's core.assist.FailReason under its obfuscated name:
 * the real reason, as handed to com.b.a.b.f.a.
 */
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b extends FailReason {

    public b(FailReason reason) {
        super(reason.getType(), reason.getCause());
    }
}
