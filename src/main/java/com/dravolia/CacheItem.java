/*
 * Holds one cached track's file path, download flag, state and resume position as public fields;
 * empty() returns one shared instance, not a fresh one per call.
 */
package com.dravolia;

/** One entry of the audio cache. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    /** Absolute path of the cached audio file. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Resume position kept for the track; 0 rewinds it. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
