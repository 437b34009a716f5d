package com.dravolia;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Radio255883ErrorRunnable implements Runnable {
	final Radio255883 owner;
	
	Radio255883ErrorRunnable(final Radio255883 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
