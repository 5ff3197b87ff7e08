package com.dalrinor.koleksilagubugis;

/**
 * Passes load results for one item back to Audio364983.
 */
final class Audio364983$16 implements ItemLoader.ItemListener {

	private final AudioItem itemRef;
	private final Audio364983 this$0;

	Audio364983$16(Audio364983 this$0, AudioItem audioitem) {

		this.this$0 = this$0;
		itemRef = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {

		Audio364983.presentTrackInfo(this$0, itemRef, loadresult);
	}

	@Override
	public final void onStatus(String s, int i) {

		// Only codes -3 and -1 keep the text; all other codes are ignored.
		switch (i) {
			case -3:
			case -1:
				this$0.lastBadHtml = s;
				break;
		}
	}

}
