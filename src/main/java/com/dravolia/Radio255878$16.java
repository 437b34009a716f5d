package com.dravolia;

final class Radio255878$16 implements TrackInfoCallback {

	Radio255878$16(Radio255878 this$0, AudioItem item) {
		outer = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        // With no track info, the artist, album and year show as empty strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year; 
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = ""; 
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfoViews();
        outer.showingTrackInfo = true;
        // State is saved after the fields are filled, so a restore brings back these values.
        outer.saveTrackInfoState();
        outer.showDialog(2);
	}

	final Radio255878 outer;
	final AudioItem item;	
}
