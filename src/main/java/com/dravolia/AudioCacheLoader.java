package com.dravolia;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: filled by issue 6. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
