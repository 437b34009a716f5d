package com.dravolia;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: filled by issue 6. */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
