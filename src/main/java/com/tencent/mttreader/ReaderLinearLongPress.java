/*
 * Long-press callback for the linear view: it enters selection mode only when there is a single
 * touch and mState is 0.
 */
package com.tencent.mttreader;

class ReaderLinearLongPress implements Runnable {
	final ReaderLinearView linearView;

	ReaderLinearLongPress(ReaderLinearView readerLinearView) {
		linearView = readerLinearView;
	}

	public void run() {
		if (!linearView.multiTouch && linearView.mState == 0) {
			linearView.isLongPress = true;
			linearView.enterSelectMode();
		}
	}
}
