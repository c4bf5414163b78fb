/*
 * Draws a slide turn. The front page moves horizontally with its right edge at w + xOffset, while
 * the back page stays fixed and is uncovered to the right of that edge, where a shadow strip is
 * cast. startScrolling fixes the drag origin, scrollTo tracks the finger, and scrollRelease
 * chooses completion or return. When mAuto is true, DrawCanvas advances the end point each frame
 * until a clamp calls terminate().
 */
package com.tencent.mttreader.Animation;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

import com.tencent.mttreader.ReaderController;

public class AnimationSlide extends AnimationBase {

	private boolean startDraw = false;
	private float mRatio = 1;

	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();

	private Path mPath = new Path();
	/**
	 * Field initializers run after super(controller), so this depends on the base constructor
	 * having set mMTTReader. The gradient runs horizontally over 7 dp.
	 */
	private LinearGradient mLG = new LinearGradient(0, 0, mMTTReader.DP2Pixel(7), 0, 0x30000000, 0x00000000,
			Shader.TileMode.CLAMP);
	private Matrix mMatrix = new Matrix();

	private Paint mPaint = new Paint();

	public AnimationSlide(ReaderController controller) {
		super(controller);

		mPaint.setAntiAlias(true);
	}

	public void scrollTo(int x, int y) {
		myEndX = x;
		myEndY = y;
		// Before the first frame the origin follows the finger, so movement before drawing begins
		// does not count.
		if (!startDraw) {
			myStartX = x;
			myStartY = y;
		}
	}

	public void startScrolling(int startX, int startY) {
		super.startScrolling(startX, startY);
		myStartX = startX;
		myEndX = startX;
		myStartY = startY;
		myEndY = startY;
		startDraw = false;
	}

	public void scrollRelease(int nowX, int nowY, int speedX) {
		super.scrollRelease(nowX, nowY, speedX);
		int turn = 0;
		if (isInValid()) {
			terminate();
			return;
		}
		myEndX = (int) (myStartX + (nowX - myStartX) * mRatio);
		myEndY = nowY;

		if (!mAuto) {
			// A drag beyond a fifth of the front width turns the page: at 1000 px, 210 px turns
			// and 190 px returns. A fling against the direction forces a return, and one along it
			// forces a turn.
			if (Math.abs(((nowX - myStartX) * mRatio)) > (mFrontBitmap.getWidth() / 5)) {
				turn = 1;
			} else {
				turn = 0;
			}
			if (mDirection == DIRECTION.RTOL && speedX > 0 || mDirection == DIRECTION.LTOR && speedX < 0) {
				turn = 0;
			}
			if (mDirection == DIRECTION.RTOL && speedX < 0 || mDirection == DIRECTION.LTOR && speedX > 0) {
				turn = 1;
			}
			mScrollMode = turn == 1 ? SCROLLMODE.AnimatedScrollingForward : SCROLLMODE.AnimatedScrollingBackward;
		} else {
			turn = 1;
		}

		if (mDirection == DIRECTION.RTOL) {
			mDrSpeed = turn == 1 ? -1 : 1;
		} else {
			if (mDirection == DIRECTION.LTOR) {
				mDrSpeed = turn == 1 ? 1 : -1;
			}
		}

		// Without a preset distance, the remainder is stored: with w = 1000 and a 300 px drag, 700
		// to finish or 300 to return.
		if (mXDistance == 0) {
			if (turn == 1) {
				mXDistance = mBackBitmap.getWidth() - Math.abs(nowX - myStartX);
			} else {
				mXDistance = Math.abs(nowX - myStartX);
			}
		}

	}

	public void DrawCanvas(Canvas canvas) {
		if (isInValid())
			return;
		startDraw = true;

		int xOffset = 0;
		int w = mBackBitmap.getWidth();
		int h = mBackBitmap.getHeight();
		if (mAuto) {
			calcSpeed();
			myEndX += (int) mSpeed;
			// With no distance left (released where the drag began) the end is reached at once.
			if (mSpeed != 0 || mXDistance == 0) {
				if (mScrollMode == SCROLLMODE.AnimatedScrollingForward) {
					if (mDirection == DIRECTION.LTOR && (myEndX - myStartX) >= w) {
						myEndX = myStartX + w;
						terminate();
					}
					if (mDirection == DIRECTION.RTOL && (myEndX - myStartX) <= -w) {
						myEndX = myStartX - w;
						terminate();
					}
				} else {
					if (mDirection == DIRECTION.LTOR && (myEndX - myStartX) <= 0) {
						myEndX = myStartX;
						terminate();
					}
					if (mDirection == DIRECTION.RTOL && (myEndX - myStartX) >= 0) {
						myEndX = myStartX;
						terminate();
					}
				}
			}
			w = mBackBitmap.getWidth();
			h = mBackBitmap.getHeight();
			xOffset = myEndX - myStartX;
		} else {
			xOffset = (int) (mRatio * (myEndX - myStartX));
		}
		// Left-to-right offsets are shifted down by w, so both directions share the -w..0 range
		// within the clamps. For w = 1000, a left-to-right drag of +300 gives -700, and a
		// right-to-left drag of -300 stays -300.
		if (mDirection == DIRECTION.LTOR) {
			xOffset = -(w - xOffset);
		}

		// Back page: only the strip right of the edge, from w + xOffset to w, is drawn in place.
		// At xOffset -300 that is columns 700..1000.
		srcRect.set(xOffset + w, 0, w, h);
		canvas.drawBitmap(mBackBitmap, srcRect, srcRect, null);

		// Front page: columns -xOffset..w are drawn at 0..w + xOffset, so the page's right edge
		// sits on the split. At -300, columns 300..1000 land on 0..700.
		srcRect.set(-xOffset, 0, w, h);
		dstRect.set(0, 0, w + xOffset, h);
		canvas.drawBitmap(mFrontBitmap, srcRect, dstRect, mPaint);

		if (mPaint != null) {
			mPath.rewind();
			// The 15 dp strip starts at the moving edge, and the gradient is translated to that
			// edge so it darkens the back page right beside it.
			mPath.moveTo(w + (float) xOffset, 0);
			mPath.lineTo(w + xOffset + mMTTReader.DP2Pixel(15), 0);
			mPath.lineTo(w + xOffset + mMTTReader.DP2Pixel(15), h + 1);
			mPath.lineTo(w + xOffset, h + 1);
			mPath.close();
			mMatrix.reset();
			mMatrix.postTranslate(w + xOffset, 0);
			mLG.setLocalMatrix(mMatrix);
			mPaint.setShader(mLG);
			canvas.drawPath(mPath, mPaint);
		}
	}

}
