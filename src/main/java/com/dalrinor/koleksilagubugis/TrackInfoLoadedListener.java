/*
 * Fills the Audio364969 track-info fields for one AudioItem when track info arrives, then closes
 * the progress dialog and shows the track-info dialog. Title and description come from the item;
 * artist, album and year come from the TrackInfo.
 */
package com.dalrinor.koleksilagubugis;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio364969 audio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio364969 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(TrackListActivity.DIALOG_PROGRESS);
		Audio364969.dismissTrackInfoLoading(this.audio);
		this.audio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		Audio364969.refreshTrackInfoView(this.audio);
		this.audio.showingTrackInfo = true;
		Audio364969.resetTrackInfoState(this.audio);					
		this.audio.showDialog(TrackListActivity.DIALOG_TRACK_INFO);
	}
}
