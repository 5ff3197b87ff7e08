package com.dalrinor.koleksilagubugis;

/**
 * Shows the info dialog with only the item's title and description. The other fields are blanked
 * so a previous track's values do not remain.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio364978 owner;
	final AudioItem item;
	ShowTrackInfoTask(Audio364978 activity, AudioItem pendingItem) {
		owner = activity;
		item = pendingItem;
	}
	@Override
	public void run() {
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
