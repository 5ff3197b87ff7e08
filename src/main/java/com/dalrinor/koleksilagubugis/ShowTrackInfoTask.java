package com.dalrinor.koleksilagubugis;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are blanked so
 * nothing from an earlier track remains.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio364969 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio364969 a, AudioItem item) {
		super();
		this.audio = a;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio364969.dismissTrackInfoLoading(this.audio);
		Audio364969.resetTrackInfoState(this.audio);
		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		Audio364969.refreshTrackInfoView(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
