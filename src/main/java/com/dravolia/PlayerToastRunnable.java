package com.dravolia;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class PlayerToastRunnable implements Runnable {
    final PlayerActivity activity;

    PlayerToastRunnable(PlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Toast.makeText needs a thread with a Looper, so this must run on one, such as the UI thread.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
