/*
 * Stand-in for android-crop 1.0.1's Crop class under its obfuscated name: a(Intent) is
 * Crop.getOutput(Intent).
 */
package com.soundcloud.android.crop;

import android.content.Intent;
import android.net.Uri;

public final class a {

    private a() {
    }

    /** getOutput(Intent) */
    public static Uri a(Intent result) {
        return Crop.getOutput(result);
    }
}
