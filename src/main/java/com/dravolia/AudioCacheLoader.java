/*
 * Handles one request at a time on the IntentService worker thread: it loads the named file into a
 * fresh map, registers that map, then broadcasts the outcome locally.
 */
package com.dravolia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app file FILENAME and registers it with AudioCacheService under that
 * name before it broadcasts LOADED; else FILE_NOT_FOUND or ERROR. The broadcasts carry the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result;
        try {
            String filename = intent.getStringExtra("com.dravolia.extra.FILENAME");
            // registerCache is reached only after a complete read, so a failed load never
            // registers a partial map.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so receivers can match the reply to what
        // they asked. Because the intent carries CATEGORY_DEFAULT, a receiver's filter must list
        // that category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dravolia.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
