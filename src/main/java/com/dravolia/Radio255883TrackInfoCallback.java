package com.dravolia;

/**
 * Fills the owner's track-info fields from fetched info and the item, then swaps dialog 3 for
 * dialog 2.
 */
final class Radio255883TrackInfoCallback implements TrackInfoCallback {
	final Radio255883 owner;
	final AudioItem item;
	
	Radio255883TrackInfoCallback(final Radio255883 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfoState();
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year empty instead of throwing.
		this.owner.trackInfoArtist = trackInfo == null ? "" : trackInfo.artist;
		this.owner.trackInfoAlbum = trackInfo == null ? "" : trackInfo.album;
		this.owner.trackInfoYear = trackInfo == null ? "" : trackInfo.year;
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.fillTrackInfoFields();
		// This is set before updateTrackInfoViews so the views are refreshed in the showing state.
		this.owner.showingTrackInfo = true;
		this.owner.updateTrackInfoViews();
		this.owner.showDialog(2);
	}
	
}
