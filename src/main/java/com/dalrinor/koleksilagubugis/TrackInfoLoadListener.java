/*
 * Passes a load result for the pending item to the owner's showTrackInfo. For error codes -3 and
 * -1 it stores the message in lastBadHtml, and it ignores other codes.
 */
package com.dalrinor.koleksilagubugis;

final class TrackInfoLoadListener implements ItemLoader.ItemListener {
	final Audio364978 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio364978 activity, AudioItem pendingItem) {
		owner = activity;
		item = pendingItem;
	}

    @Override
	public final void onResult(LoadResult result) {
		owner.showTrackInfo(item, result);
	}
	
    @Override
	public final void onStatus(String message, int errorCode) {
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		}
	}
}
