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
		// Dialog 3 is removed and the timer task resumed before any fields are set or dialog 2 is
		// shown.
		owner.removeDialog(3);
		owner.resumeOrStartRandomPlayingTimerTask();
		owner.trackInfoTitle = audioItem.title;
		// A null trackInfo gives empty strings for artist, album and year, never null.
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
		owner.sendTrackInfoToAndroidTagService();
		owner.showingTrackInfo = true;
		owner.broadcastShowingStatus();
		owner.showDialog(2);
	}
}
