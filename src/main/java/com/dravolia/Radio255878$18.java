package com.dravolia;

final class Radio255878$18 implements Runnable {

	final Radio255878 outer;
	
	Radio255878$18(Radio255878 this$0) {
		outer = this$0;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed and a long toast is shown instead of the info dialog.
		outer.removeDialog(3);
		android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}

	
}
