package com.dravolia;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: filled by issue 6. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
