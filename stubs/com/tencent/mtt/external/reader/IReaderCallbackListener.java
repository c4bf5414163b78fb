// Stand-in for the host app's reader API, which the host hands in at run time: how the reader
// calls the host back.
package com.tencent.mtt.external.reader;

public interface IReaderCallbackListener {
	void callbackAction(int actionType, Object args, Object result);

	void openBookFailed();

	void onSingleTap(int x, int y);

	void onScrollBegin(float position);

	void onScroll(float position);

	void onScrollEnd(float position);

	void onScaleBegin(float position);

	void onScaleEnd(float position);

	void notifyScrollThumbRatio(float ratio);
}
