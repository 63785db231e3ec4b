/*
 * Stand-in for Crashlytics' Crashlytics kit (crash reporting is not available here): it reports
 * nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
