package com.app.core;

import android.app.Activity;
import android.content.Context;

import com.idol.app.IdolApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

/**
 * Another name of the application object (IdolApplication), used by CommunityActivity. Every call
 * hands on to it.
 */
public class AppState {

    private final IdolApplication app;

    /**
     * Per idol id: false once the heart box of that idol has been opened.
     */
    public final Map<Integer, Boolean> heartBoxStates;

    private AppState(IdolApplication app) {
        this.app = app;
        this.heartBoxStates = app.heartBoxStates;
    }

    public static AppState getInstance(Context context) {
        return new AppState(IdolApplication.getInstance(context));
    }

    public ImageLoader getImageLoader() {
        return app.getGlobalImageLoader();
    }

    public Activity getMainActivity() {
        return app.getMainActivity();
    }
}
