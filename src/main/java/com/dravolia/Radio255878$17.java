package com.dravolia;

final class Radio255878$17 implements Runnable {

	Radio255878$17(Radio255878 this$0, AudioItem item) {
		outer = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		// State is saved right after the reset and before the fields are set, so the saved copy
		// holds the reset values.
		outer.saveTrackInfoState();
        outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = ""; 
        outer.trackInfoShoutcast = ""; 
        outer.trackInfoDescription = item.description;
        // Shows only the item's own title and description, with the other fields empty.
        outer.bindTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

	final Radio255878 outer;
	final AudioItem item;
}
