package com.dravolia;

final class Radio255879$16 implements TrackInfoCallback {
	final Radio255879 outer;
	final AudioItem item;

	Radio255879$16(final Radio255879 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final com.dravolia.TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Radio255879.access$5200(outer);
		outer.trackTitle = item.title;
		// With no info, artist, album and year are blanked, so values from a previous track never
		// show.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio255879.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio255879.access$5400(outer);
		outer.showDialog(2);
	}
}
