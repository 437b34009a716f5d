package com.dravolia;

import android.os.AsyncTask;

/** SKELETON: filled by issue 6. Deletes a cached file off the main thread. */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return Boolean.FALSE;
    }
}
