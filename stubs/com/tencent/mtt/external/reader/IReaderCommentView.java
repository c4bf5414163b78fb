// Stand-in for the host app's reader API, which the host hands in at run time: the host's
// comment area at a chapter's end. The reader also reads its size as an android.view.View.
package com.tencent.mtt.external.reader;

import android.graphics.Bitmap;

public interface IReaderCommentView {
	void initLayout();

	void prepareDrawingCache(int width);

	Bitmap getDrawingCache();

	void updateViewState(String adContent, String commentUser, String commentContent, String postName,
			int postCount, boolean showFinishTips);

	int touchHandle(int x, int y, int action);
}
