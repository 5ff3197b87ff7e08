/*
 * Handles track info that has arrived for a pending item. It dismisses the owner's progress dialog
 * and indicator, and fills the owner's fields from the item and the result, using blanks when the
 * result is null. It then refreshes the views and shows the track-info dialog.
 */
package com.dalrinor.koleksilagubugis;

final class TrackInfoCallbackListener implements TrackInfoCallback {
	final Audio364978 owner;
	final AudioItem item;

	TrackInfoCallbackListener(Audio364978 activity, AudioItem pendingItem) {
		owner = activity;
		item = pendingItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(TrackListActivity.DIALOG_PROGRESS);
		owner.hideTrackInfoProgress();
		
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(TrackListActivity.DIALOG_TRACK_INFO);
	}

}
