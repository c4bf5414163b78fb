/*
 * Declares the operations ReaderController calls on a reader view: placing and reading the current
 * ReaderPos, the chapters at the top and bottom, page turning, refresh, bitmaps, selection mode,
 * the purchase view, automatic page turning, text-to-speech content and highlighting, and the
 * scroll offsets.
 */
package com.tencent.mttreader;

import android.graphics.Bitmap;

/**
 * What ReaderController drives on its page view and its scroll view.
 */
public interface IReaderView {
	void initPosition(ReaderPos pos);

	ReaderPos getCurrPos();

	int getTopChapterId();

	int getBottomChapterId();

	void createBitmap(Bitmap[] bitmaps);

	void stopAnimation();

	void changeColorAnimated();

	void nextPage();

	void prevPage();

	void refresh();

	ReaderPos findPosByY(ReaderPos pos, int y, boolean include);

	void exitSelectMode();

	boolean isSelectMode();

	void saveCurrentFrame();

	boolean hidePurchaseView();

	void startAutoTurnPage();

	void setAutoTurnPageSpeed(int speed);

	void stopAutoTurnPage();

	void getTTSContent(int chapterId, int paraId, int maxCount, Object bundle);

	void setHighlightParagraph(int chapterId, int paraId);

	int getScrollX();

	int getScrollY();
}
