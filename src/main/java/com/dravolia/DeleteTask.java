/*
 * Deletes one file on an AsyncTask background thread and hands the outcome to a DeleteCallback on
 * the main thread.
 */
package com.dravolia;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a cached file off the main thread; the result (true when the file is gone) comes on the main thread. */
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
        File f = new File(paths[0]);
        // Only the first path is used; an already absent file counts as success, and exists() runs
        // only when delete() returned false.
        return f.delete() || !f.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
