package com.dalrinor.koleksilagubugis;

/**
 * Same result as a null TrackInfo: only title and description are filled. Here
 * resetTrackInfoState runs before the fields are set.
 */
final class Audio364983$18 implements Runnable {

	private final AudioItem itemRef;
	private final Audio364983 this$0;

	Audio364983$18(Audio364983 this$0, final AudioItem itemRef) {

		this.this$0 = this$0;
		this.itemRef = itemRef;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);
		Audio364983.dismissTrackInfoLoading(this$0);
		Audio364983.resetTrackInfoState(this$0);
		this$0.trackInfoTitle = itemRef.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = itemRef.description;
		Audio364983.refreshTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
