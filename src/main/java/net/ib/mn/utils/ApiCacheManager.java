package net.ib.mn.utils;

import android.os.SystemClock;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 서버 응답 캐시. Keeps responses in memory under a key (usually the API path) until their time
 * to live runs out. Shared by the whole app through getInstance().
 */
public class ApiCacheManager {
    private static ApiCacheManager instance;

    private final Map<String, Entry> entries = new HashMap<>();

    private static class Entry {
        final JSONObject response;
        final long expiresAt;

        Entry(JSONObject response, long expiresAt) {
            this.response = response;
            this.expiresAt = expiresAt;
        }
    }

    public static synchronized ApiCacheManager getInstance() {
        if (instance == null) {
            instance = new ApiCacheManager();
        }
        return instance;
    }

    /**
     * The cached response, or null when there is none or it has expired.
     */
    public synchronized JSONObject getCache(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (SystemClock.elapsedRealtime() >= entry.expiresAt) {
            entries.remove(key);
            return null;
        }
        return entry.response;
    }

    /**
     * Keeps the response for ttl milliseconds.
     */
    public synchronized void putCache(String key, JSONObject response, long ttl) {
        if (key == null || response == null) {
            return;
        }
        entries.put(key, new Entry(response, SystemClock.elapsedRealtime() + ttl));
    }

    /**
     * Drops one cached response.
     */
    public synchronized void clearCache(String key) {
        entries.remove(key);
    }

    public void clear(String key) {
        clearCache(key);
    }

    public void invalidate(String key) {
        clearCache(key);
    }

    /**
     * Drops every cached response.
     */
    public synchronized void clear() {
        entries.clear();
    }
}
