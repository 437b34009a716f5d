package com.dravolia;

import java.util.HashMap;
import java.util.Map;

/** SKELETON: filled by issue 6. The audio cache: key (track uri) to CacheItem. */
public class AudioCacheMap {

    public interface MapCallback {
        void onDelete(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapCallback callback;
    public AudioCacheCallbacks.StatusListener listener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(MapCallback callback) {
        this.callback = callback;
    }

    public synchronized boolean contains(String key) { return items.containsKey(key); }
    public synchronized CacheItem get(String key) { return items.get(key); }
    public synchronized CacheItem.CacheState getState(String key) { CacheItem i = items.get(key); return i == null ? CacheItem.CacheState.NONE : i.state; }
    public synchronized void setState(String key, CacheItem.CacheState state) { }
    public synchronized boolean isCached(String key) { return false; }
    public synchronized void setDownloaded(String key, boolean downloaded) { }
    public synchronized String getPath(String key) { return null; }
    public synchronized void setPath(String key, String path) { }
    public String makePath(String key) { return null; }
    public String getDirectory() { return null; }
    public synchronized void setProgress(String key, int progress) { }
    public synchronized void mergeFrom(AudioCacheMap other) { }
}
