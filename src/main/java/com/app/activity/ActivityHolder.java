package com.app.activity;

import android.app.Activity;
import android.content.Context;

import com.idol.app.IdolApplication;

/**
 * Holds the screen that stays below the others: the main screen (kept by IdolApplication), so that
 * leaving the account can close it too.
 */
public class ActivityHolder {

    private final IdolApplication app;

    private ActivityHolder(IdolApplication app) {
        this.app = app;
    }

    public static ActivityHolder getInstance(Context context) {
        return new ActivityHolder(IdolApplication.getInstance(context));
    }

    /**
     * The main screen, or null when it is not alive.
     */
    public Activity getActivity() {
        return app.getMainActivity();
    }
}
