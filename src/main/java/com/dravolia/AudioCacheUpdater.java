package com.dravolia;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: filled by issue 6. */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
