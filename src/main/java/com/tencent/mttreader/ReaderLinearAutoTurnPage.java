/*
 * Drives auto page turning as a 10 ms loop that keeps posting itself while mAutoTurnPage is true.
 * It adds mDistance to a fractional total and scrolls only whole pixels, keeping the remainder,
 * e.g. 0.4 per tick scrolls 1 px on the third tick and carries 0.2. While the view is touched, the
 * loop keeps running but does not scroll.
 */
package com.tencent.mttreader;

class ReaderLinearAutoTurnPage implements Runnable {
	final ReaderLinearView linearView;

	ReaderLinearAutoTurnPage(ReaderLinearView readerLinearView) {
		linearView = readerLinearView;
	}
	
	public void run() {
		if (linearView.mAutoTurnPage == true) {
			if (!linearView.isInTouch) {
				linearView.mDeltaDis += linearView.mDistance;
				if(linearView.mDeltaDis > 1) {
					final int disNeedToMove = (int)linearView.mDeltaDis;
					linearView.smoothScrollBy(0,disNeedToMove);		
					linearView.mDeltaDis -= disNeedToMove;
				}
			}
			linearView.postDelayed(linearView.mAutoTurn, 10);		
		}
	}
}
