// Stand-in for the host app's reader API, which the host hands in at run time: the host's view
// below the preview of a paid chapter.
package com.tencent.mtt.external.reader;

import android.graphics.Bitmap;

public interface IReaderPurchaseView {
	void initLayout(int paymentType);

	void prepareDrawingCache(int width);

	Bitmap getDrawingCache();

	void updateViewState(int price);

	boolean touchHandle(int x, int y, int action, int chapterId);
}
