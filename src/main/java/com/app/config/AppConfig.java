package com.app.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide switches. ADMOB_ENABLED turns the ad heart box off for an idol id when it holds false;
 * an idol without an entry follows the "heart_box_viewable" preference alone.
 */
public class AppConfig {

    private static AppConfig instance;

    public final Map<Integer, Boolean> ADMOB_ENABLED = new HashMap<Integer, Boolean>();

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }
}
