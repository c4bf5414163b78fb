/*
 * Long-press callback for the page view: it marks the press as long and enters selection mode
 * without further checks.
 */
package com.tencent.mttreader;

class ReaderPageLongPress implements Runnable {
	final ReaderPageView pageView;

	ReaderPageLongPress(ReaderPageView readerPageView) {
		pageView = readerPageView;
	}

	public void run() {
        pageView.isLongPress = true;
        pageView.enterSelectMode();
    } 
}
