package com.dravolia;

final class Radio255879$17 implements Runnable {
	final Radio255879 outer;
	final AudioItem item;

	Radio255879$17(final Radio255879 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when no track info is available. Title and description come from the item, and all
		// other fields are blanked.
		outer.removeDialog(3);
		Radio255879.access$5200(outer);
		Radio255879.access$5400(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio255879.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
