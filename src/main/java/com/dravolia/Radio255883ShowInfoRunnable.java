package com.dravolia;

/**
 * Shows the item's own title and description, with artist, album, year and shoutcast left empty.
 */
final class Radio255883ShowInfoRunnable implements Runnable {
	final Radio255883 owner;
	final AudioItem item;
	
	Radio255883ShowInfoRunnable(final Radio255883 owner, 
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfoState();
		this.owner.updateTrackInfoViews();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.fillTrackInfoFields();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}		
}
