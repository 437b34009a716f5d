package com.dravolia;

import android.widget.Toast;

final class Radio255879$18 implements Runnable {
	final Radio255879 outer;

	Radio255879$18(final Radio255879 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
