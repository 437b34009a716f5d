/*
 * Declares the listener that AudioCacheMap calls after each setState, with the key and its new
 * state.
 */
package com.dravolia;

/** What the audio cache tells its owner. */
public interface AudioCacheCallbacks {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
