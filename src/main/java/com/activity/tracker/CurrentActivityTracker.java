package com.activity.tracker;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The screen that is resumed now. BaseActivity sets it in onResume and clears it in onPause.
 */
public class CurrentActivityTracker {

    private static WeakReference<Activity> current;

    public static synchronized void setCurrentActivity(Activity activity) {
        current = activity == null ? null : new WeakReference<Activity>(activity);
    }

    public static synchronized Activity getCurrentActivity() {
        return current == null ? null : current.get();
    }
}
