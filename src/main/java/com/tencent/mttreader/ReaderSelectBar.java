package com.tencent.mttreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A handle of a text selection, hanging below the character it marks. Coordinates are those of
 * the canvas it was last drawn on.
 */
public class ReaderSelectBar {
	//拖动时手指的 y 加上该值再查找文字，使选中的是滑块所挂的行：滑块高度的负值
	public static int selectYOffset = 0;

	public ReaderSelectPos mPos = new ReaderSelectPos();
	private ReaderController mController;
	private Rect mRect = new Rect();

	public ReaderSelectBar(ReaderController controller) {
		mController = controller;
		// -1 ids sort before every position with non-negative ids.
		mPos.set(-1, -1, -1);
	}

	public void setCursorPos(ReaderSelectPos pos) {
		mPos.set(pos);
	}

	public void draw(Canvas canvas, int x, int y) {
		Bitmap bmp = mController.mReader.selectBarBitmap;
		// Without a bitmap the handle is a 10 dp circle.
		int w = bmp != null ? bmp.getWidth() : mController.mReader.DP2Pixel(10);
		int h = bmp != null ? bmp.getHeight() : w;
		// The rect is centred on x, with its top at y, below the marked character.
		mRect.set(x - w / 2, y, x - w / 2 + w, y + h);
		// The offset is static, so every bar shares it, and each draw sets it to this handle's
		// height.
		selectYOffset = -h;
		if (bmp != null) {
			canvas.drawBitmap(bmp, mRect.left, y, null);
		} else {
			//宿主未给滑块图片时画一个实心圆
			Paint paint = new Paint(mController.mStyleManager.getSelectLC().mPaint);
			paint.setAlpha(0xFF);
			canvas.drawCircle(mRect.exactCenterX(), mRect.exactCenterY(), w / 2f, paint);
		}
	}

	//四周留出一个手指的余量
	public boolean isInBarRect(int x, int y) {
		int room = mController.mReader.DP2Pixel(20);
		// Before the first draw the rect is empty and nothing hits.
		return !mRect.isEmpty() && x >= mRect.left - room && x < mRect.right + room
				&& y >= mRect.top - room && y < mRect.bottom + room;
	}

	//mPos 是否在 [start, end) 之内
	public boolean isInRegion(ReaderPos start, ReaderPos end) {
		return !mPos.lessThan(start) && mPos.lessThan(end);
	}
}
