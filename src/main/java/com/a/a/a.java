package com.a.a;

import android.app.Activity;
import android.content.Context;

import com.b.a.b.d_2;
import com.idol.app.IdolApplication;

/**
 * The name under which the Java files reach the application object (IdolApplication). Every call
 * hands on to it.
 */
public class a {

    private final IdolApplication app;

    private a(IdolApplication app) {
        this.app = app;
    }

    /** getInstance */
    public static a a(Context context) {
        return new a(IdolApplication.getInstance(context));
    }

    /** the profile picture loader */
    public d_2 b() {
        return app.getGlobalProfileImageLoader();
    }

    /** the idol and article picture loader */
    public d_2 c() {
        return app.getGlobalImageLoader();
    }

    /** the main screen, or null when it is not alive */
    public Activity d() {
        return app.getMainActivity();
    }
}
