/*
 * Adapts ItemLoader listener events for one AudioItem to Audio364969: results go to
 * presentTrackInfo, and the content reported with error code -3 or -1 is kept in lastBadHtml.
 */
package com.dalrinor.koleksilagubugis;

final class ResultCallback implements ItemLoader.ItemListener {
	final Audio364969 audio;
	final AudioItem item;

	ResultCallback(Audio364969 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audio364969.presentTrackInfo(this.audio, this.item, result);
	}

	@Override
	public final void onStatus(String content, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			this.audio.lastBadHtml = content;
		}
	}
}
