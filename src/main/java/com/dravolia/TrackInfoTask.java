/*
 * Subclasses supply doInBackground for their parameter type P; this base only forwards the
 * TrackInfo2 result to a Callback fixed at construction.
 */
package com.dravolia;

import android.os.AsyncTask;

/** A track-info lookup off the main thread; its one result goes to the callback on the main thread. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo2> {

    public interface Callback {
        void onTrackInfo(TrackInfo2 info);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // A null callback or a cancelled task drops the result without a call.
        if (callback != null && !isCancelled()) {
            callback.onTrackInfo(info);
        }
    }
}
