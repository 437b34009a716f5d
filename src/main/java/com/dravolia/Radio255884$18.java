package com.dravolia;

import android.widget.Toast;

final class Radio255884$18 implements Runnable {
    final Radio255884 owner;

    Radio255884$18(Radio255884 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a toast; dialog 2 is not opened on this path.
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();

    }
}
