/*
 * Stand-in for MPAndroidChart 3.0.x's utils.Utils under its obfuscated name (MPAndroidChart is not served
 * here). 
 */
package com.github.mikephil.charting.i;

import android.os.Build;

public abstract class h {

    /** getSDKInt() */
    public static int d() {
        return Build.VERSION.SDK_INT;
    }
}
