/*
 * Receives a finished track info lookup for one AudioItem and shows it in the owner's dialog 2,
 * with title and description from the item and artist, album and year from the result.
 */
package com.dalrinor.koleksilagubugis;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio364971 owner;
	final AudioItem audioItem;

	TrackInfoReadyCallback(Audio364971 audio364971, AudioItem audioItem) {
		owner = audio364971;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the lookup ended before any fields are set or dialog 2 is
		// shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = audioItem.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings instead.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.showingTrackInfo = true;
		// Scroll position is reset to zero each time a result is shown.
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
