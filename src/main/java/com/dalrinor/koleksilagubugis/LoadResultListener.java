/*
 * Passes load events for one AudioItem back to the owning Audio364971: a result goes straight to
 * showTrackInfo, and some statuses store the url.
 */
package com.dalrinor.koleksilagubugis;

final class LoadResultListener implements ItemLoader.ItemListener {
	final Audio364971 owner;
	final AudioItem audioItem;

	LoadResultListener(Audio364971 audio364971, AudioItem audioItem) {
		owner = audio364971;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(LoadResult loadResult) {
		owner.showTrackInfo(audioItem, loadResult);
	}

	@Override
	public final void onStatus(String url, int status) {
		// Only statuses -3 and -1 store the url in lastTrackInfoHtml; every other status is
		// ignored.
		if (status == -3 || status == -1) {
			owner.lastTrackInfoHtml = url;
		}
	}
}
