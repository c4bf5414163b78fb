/*
 * Draws a page turn where two page bitmaps move side by side by the same horizontal offset, each
 * flush against the other. startScrolling fixes the drag origin and scrollTo tracks the finger.
 * scrollRelease decides whether the turn completes or springs back, and sets the distance left to
 * travel. Once mAuto is true, DrawCanvas moves the end point a step each frame. It stops when the
 * end point is clamped at one page width from the origin or back at the origin.
 */
package com.tencent.mttreader.Animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.tencent.mttreader.ReaderController;

public class AnimationMove extends AnimationBase {
	private boolean startDraw = false;
	private float mRatio = 1;  // mRatio是前页和后页滚动距离达成的比例系数

	public AnimationMove(ReaderController controller) {
		super(controller);

	}

	/**
	 * For a right-to-left turn the bitmaps are swapped, so mBackBitmap holds the pre page;
	 * DrawCanvas draws mBackBitmap at the drag offset. An auto turn covers a whole page width, so
	 * mXDistance is preset to it.
	 */
	public void setParameter(Bitmap pre, Bitmap after, Bitmap logo, DIRECTION direction, boolean auto) {
		mFrontBitmap = pre;
		mBackBitmap = after;
		mDirection = direction;
		mAuto = auto;
		if (mAuto) {
			mXDistance = mBackBitmap.getWidth();
		}
		if (direction == DIRECTION.RTOL) {
			Bitmap temp = mFrontBitmap;
			mFrontBitmap = mBackBitmap;
			mBackBitmap = temp;
		}
	}

	public void scrollTo(int x, int y) {
		myEndX = x;
		myEndY = y;
		// Until the first frame is drawn, the origin follows the finger, so movement before
		// drawing starts adds nothing to the offset.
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
			// The threshold uses integer division: on a 1000 px page it is 200 px, so a 250 px
			// drag turns and a 150 px one springs back. A fling then overrides the distance:
			// against the turn direction it forces a return, along it a turn.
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

		// mDrSpeed gets a sign: negative for a completing right-to-left turn or a returning
		// left-to-right one, positive for the other two cases.
		if (mDirection == DIRECTION.RTOL) {
			mDrSpeed = turn == 1 ? -1 : 1;
		} else {
			if (mDirection == DIRECTION.LTOR) {
				mDrSpeed = turn == 1 ? 1 : -1;
			}
		}

		// A preset distance (auto) is kept. Otherwise it is what remains: with w = 1000 and a 250
		// px drag, 750 to finish or 250 to return.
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

		int xOffsetFront = 0;
		int xOffsetBack = 0;

		int w = mBackBitmap.getWidth();
		if (mAuto) {
			calcSpeed();
			myEndX += (int) mSpeed;
			// With no distance left (released where the drag began) the end is reached at once.
			if (mSpeed != 0 || mXDistance == 0) {
				// Forward stops exactly one width from the origin in the turn direction, backward
				// stops back at the origin; terminate() is called at either clamp.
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
			xOffsetBack = myEndX - myStartX;
			// The other page sits flush beside the moving one: with w = 1000, an offset of +300
			// puts it at -700 and an offset of -300 puts it at 700.
			xOffsetFront = xOffsetBack > 0 ? xOffsetBack - w : (w + xOffsetBack);
		} else {
			xOffsetBack = (int) (mRatio * (myEndX - myStartX));
			xOffsetFront = xOffsetBack > 0 ? xOffsetBack - w : (w + xOffsetBack);
		}
		canvas.drawBitmap(mFrontBitmap, xOffsetFront, 0, mPaint);
		canvas.drawBitmap(mBackBitmap, xOffsetBack, 0, mPaint);
	}
}
