package com.dorretec.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own small key-value store, kept in a preferences file of its own so that it never
 * mixes with the app's settings.
 */
public class PrefStore {
    private static final String FILE_NAME = "com.dorretec.android.prefs";

    private final SharedPreferences prefs;

    public PrefStore(Context context) {
        this.prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * A missing value reads as "".
     */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
