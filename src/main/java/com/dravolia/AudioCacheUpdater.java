/*
 * Records one finished download in a cache file on the IntentService worker thread. It prefers the
 * live registered map, so in-memory state and its listener stay current. Without one it loads the
 * file, or starts a new map when the file does not exist. It then sets the path, the downloaded
 * flag and the state, and saves.
 */
package com.dravolia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map of that name, else the file) and saves it. SAVED or ERROR carries the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.dravolia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dravolia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dravolia.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here; the new map holds only this entry when
                    // it is saved.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.dravolia.extra.PATH"));
            map.setDownloaded(key, true);
            // setState comes last, so a listener that hears DOWNLOADED already sees the path and
            // the flag; with a registered map that listener runs on this worker thread.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            // Covers a failed read of an existing file as well as a failed save.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dravolia.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
