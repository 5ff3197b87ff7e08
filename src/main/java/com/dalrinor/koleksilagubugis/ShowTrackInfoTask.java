/*
 * Runnable that swaps the progress dialog for the track-info dialog, filled from one AudioItem.
 * Each constructor sets exactly one of audio and owner, and run branches on owner: the Audio364978
 * path returns early, and the Audio364969 path takes the same steps through static helpers.
 */
package com.dalrinor.koleksilagubugis;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are blanked so
 * nothing from an earlier track remains. It serves Audio364969 and Audio364978.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio364969 audio;
	final Audio364978 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio364969 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.owner = null;
		this.item = item;
	}

	ShowTrackInfoTask(Audio364978 activity, AudioItem pendingItem) {
		audio = null;
		owner = activity;
		item = pendingItem;
	}

	@Override
	public final void run() {
		if (owner != null) {
			owner.removeDialog(TrackListActivity.DIALOG_PROGRESS);
			owner.hideTrackInfoProgress();
			owner.prepareTrackInfoDialog();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog(TrackListActivity.DIALOG_TRACK_INFO);
			return;
		}
		// Reached only through the Audio364969 constructor, which leaves owner null, so audio is
		// the instance used here.
		this.audio.removeDialog(TrackListActivity.DIALOG_PROGRESS);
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
		this.audio.showDialog(TrackListActivity.DIALOG_TRACK_INFO);
	}
}
