/*
 * Keeps two boolean settings in static volatile fields, so any thread can read them without a
 * Context; load copies them from the default SharedPreferences, and the getters return false until
 * it has run.
 */
package com.dravolia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The audio cache settings, "caching_enabled" and "auto_download_enabled" in the default
 * SharedPreferences, read when AudioCacheService starts; off unless switched on there.
 */
public final class CachePreferences {

    private static volatile boolean cachingEnabled;
    private static volatile boolean autoDownloadEnabled;

    private CachePreferences() {
    }

    static void load(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        cachingEnabled = prefs.getBoolean("caching_enabled", false);
        autoDownloadEnabled = prefs.getBoolean("auto_download_enabled", false);
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
