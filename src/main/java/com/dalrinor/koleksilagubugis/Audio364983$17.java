package com.dalrinor.koleksilagubugis;

/**
 * Fills the track info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio364983$17 implements TrackInfoCallback {

	private final AudioItem itemRef;
	private final Audio364983 this$0;

	Audio364983$17(Audio364983 this$0, final AudioItem itemRef) {

		this.this$0 = this$0;
		this.itemRef = itemRef;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		this$0.removeDialog(3);
		Audio364983.dismissTrackInfoLoading(this$0);
		this$0.trackInfoTitle = itemRef.title;
		// With no track info, artist, album and year become empty strings. Title and description
		// always come from the item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = itemRef.description;
		Audio364983.refreshTrackInfoView(this$0);
		// The fields are set before showDialog(2) so the dialog is built from current values.
		this$0.showingTrackInfo = true;
		Audio364983.resetTrackInfoState(this$0);
		this$0.showDialog(2);
	}

}
