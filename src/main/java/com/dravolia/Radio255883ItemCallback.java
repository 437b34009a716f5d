package com.dravolia;

/**
 * Passes stream info for one item to its owner. Errors are shown to nobody; a page is only kept
 * for later.
 */
final class Radio255883ItemCallback implements StreamInfoTask.ItemCallback {
	final Radio255883 owner;
	final AudioItem item;
	
	Radio255883ItemCallback(final Radio255883 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(StreamInfo info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String errorHtml,
			int errorCode) {
		// only these error codes keep the returned page
		switch (errorCode) {
		case -3:
		case -1:
			this.owner.lastBadPageHtml = errorHtml;
		}
	}
	
}
