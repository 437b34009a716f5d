package com.dravolia;

/** The audio cache settings; caching and automatic downloads are off unless switched on. */
public final class CachePreferences {

    private static volatile boolean cachingEnabled;
    private static volatile boolean autoDownloadEnabled;

    private CachePreferences() {
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
