/*
 * Each start first posts the "saving" notification and goes foreground, then queues the request.
 * The worker thread looks up the map registered under the file name and writes it to that file.
 * startInForeground is shared with AudioCacheUpdater, which passes its own notification id.
 */
package com.dravolia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the app file of that
 * name; broadcasts SAVED, or ERROR when no map is registered or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the request waits behind earlier ones on
        // the worker thread.
        startInForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Started with startForegroundService, so it goes foreground at once (on the "audio_cache" channel). */
    static void startInForeground(IntentService service, int id) {
        // On Android 8 and later the notification shows only if the "audio_cache" channel exists;
        // this class does not create it.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dravolia.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            // With no registered map the result stays ERROR and the file is not touched.
            if (map != null) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // ERROR
        }
        // Unlike the loader and the updater, only FILENAME is copied into the reply, not the whole
        // request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dravolia.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.dravolia.extra.FILENAME", filename));
    }
}
