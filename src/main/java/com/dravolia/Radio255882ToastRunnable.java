package com.dravolia;

import android.widget.Toast;

final class Radio255882ToastRunnable implements Runnable {
    final Radio255882 radio;

    Radio255882ToastRunnable(Radio255882 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
