/*
 * Shows dialog 2 for an AudioItem using only what the item itself holds: after ending the owner's
 * lookup, it takes title and description from the item and resets scroll to zero.
 */
package com.dalrinor.koleksilagubugis;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio364971 owner;
	final AudioItem audioItem;

	TrackInfoFallbackRunnable(Audio364971 audio364971, AudioItem audioItem) {
		owner = audio364971;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoScrollY = 0;
		
		owner.trackInfoTitle = audioItem.title;
		// The fields not taken from the item are overwritten with empty strings, so no values from
		// an earlier lookup carry over.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
