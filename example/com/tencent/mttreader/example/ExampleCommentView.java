// Stand-in for the host app's comment view: it draws one row each for the ad, the comment, the
// forum post and the finish tips, as given; a tap on the ad row answers 6, on the post row 4.
package com.tencent.mttreader.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.tencent.mtt.external.reader.IReaderCommentView;

public class ExampleCommentView extends View implements IReaderCommentView {
	/**
	 * Height in pixels of each of the four rows; the view is laid out 4 * ROW = 240 tall, and
	 * touchHandle finds the row by dividing y by it.
	 */
	private static final int ROW = 60;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mCache;
	private String[] mRows = new String[4];

	public ExampleCommentView(Context context) {
		super(context);
		mPaint.setTextSize(28);
	}

	@Override
	public void initLayout() {
	}

	@Override
	public synchronized void prepareDrawingCache(int width) {
		// The view lays itself out at the given width, at least 1 so the bitmap can be created,
		// which makes getWidth and getHeight the bitmap's size.
		layout(0, 0, Math.max(width, 1), 4 * ROW);
		// A new bitmap each time, filled at once with whatever row texts are already stored.
		mCache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		redraw();
	}

	@Override
	public synchronized Bitmap getDrawingCache() {
		return mCache;
	}

	@Override
	public synchronized void updateViewState(String adContent, String commentUser, String commentContent,
			String postName, int postCount, boolean showFinishTips) {
		// Rows run top to bottom: 0 ad, 1 comment, 2 post, 3 finish tips; a null argument leaves
		// its row empty.
		mRows[0] = adContent == null ? "" : "AD: " + adContent;
		mRows[1] = commentUser == null ? "" : commentUser + ": " + commentContent;
		mRows[2] = postName == null ? "" : postName + " (" + postCount + ")";
		mRows[3] = showFinishTips ? "The latest chapter is read" : "";
		redraw();
	}

	private void redraw() {
		// Texts set before prepareDrawingCache are kept and drawn once the cache exists.
		if (mCache == null)
			return;
		Canvas canvas = new Canvas(mCache);
		canvas.drawColor(Color.rgb(232, 240, 250));
		mPaint.setColor(Color.rgb(30, 60, 110));
		for (int i = 0; i < mRows.length; i++) {
			if (mRows[i] != null)
				canvas.drawText(mRows[i], 20, i * ROW + 40, mPaint);
		}
	}

	@Override
	public int touchHandle(int x, int y, int action) {
		// Integer division picks the row, e.g. y = 130 gives row 2 and the answer 4; rows 1 and 3
		// and y of 240 or more give 0.
		int row = y / ROW;
		return row == 0 ? 6 : row == 2 ? 4 : 0;
	}
}
