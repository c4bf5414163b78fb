package com.tencent.mttreader.Animation;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;

import com.tencent.mttreader.ReaderController;

/**
 * Page-curl animation: a corner of the front page is pulled to the touch point and the page folds
 * along a curve drawn with quadratic Bezier curves. The back page shows where the front page is
 * lifted, and the curled part shows the front page's underside, mirrored across the fold and paler.
 * For a backward turn the front page is the previous one, uncurling back over the current page.
 */
public class AnimationBezier extends AnimationBase {

	private boolean startDraw = false;
	private int mCornerY;

	private Path mLiftPath = new Path();
	private Path mFlapPath = new Path();
	private Matrix mMatrix = new Matrix();
	private Paint mShadowPaint = new Paint();
	private Paint mFlapPaint = new Paint();

	public AnimationBezier(ReaderController controller) {
		super(controller);
		mShadowPaint.setAntiAlias(true);
		mFlapPaint.setAntiAlias(true);
		mFlapPaint.setFilterBitmap(true);
	}

	/**
	 * Until the first frame is drawn, every move also resets the start point, so a drag counts
	 * only from where drawing began.
	 */
	public void scrollTo(int x, int y) {
		myEndX = x;
		myEndY = y;
		if (!startDraw) {
			myStartX = x;
			myStartY = y;
		}
	}

	//按下的位置在下半屏时拉下角，否则拉上角
	public void startScrolling(int startX, int startY) {
		super.startScrolling(startX, startY);
		myEndX = startX;
		myStartY = startY;
		myEndY = startY;
		// mCornerY is the bitmap height when the press is in the lower half, otherwise 0.
		mCornerY = startY > mFrontBitmap.getHeight() / 2 ? mFrontBitmap.getHeight() : 0;
		startDraw = false;
	}

	/**
	 * The release rules match AnimationSlide: a drag past one fifth of the width, or a fling in the
	 * turning direction, turns the page; a fling the other way returns it.
	 */
	public void scrollRelease(int nowX, int nowY, int speedX) {
		super.scrollRelease(nowX, nowY, speedX);
		if (isInValid()) {
			terminate();
			return;
		}
		myEndX = nowX;
		myEndY = nowY;

		// The distance threshold is a fifth of the width: 144 px for width 720.
		boolean turn = mAuto || Math.abs(nowX - myStartX) > mFrontBitmap.getWidth() / 5;
		if (!mAuto) {
			if (speedX != 0)
				turn = (mDirection == DIRECTION.RTOL) == (speedX < 0);
			mScrollMode = turn ? SCROLLMODE.AnimatedScrollingForward : SCROLLMODE.AnimatedScrollingBackward;
		}
		// -1 moves the end point left: an RTOL turn or an LTOR return.
		mDrSpeed = (mDirection == DIRECTION.RTOL) == turn ? -1 : 1;

		if (mXDistance == 0) {
			// This sets the distance still to go only if it is not already set. For width 720 and
			// a 200 px drag, a turn has 520 left and a return has 200.
			mXDistance = turn ? mBackBitmap.getWidth() - Math.abs(nowX - myStartX) : Math.abs(nowX - myStartX);
		}
	}

	public void DrawCanvas(Canvas canvas) {
		if (isInValid())
			return;
		startDraw = true;

		int w = mBackBitmap.getWidth();
		int h = mBackBitmap.getHeight();
		if (mAuto) {
			calcSpeed();
			myEndX += (int) mSpeed;
			int moved = myEndX - myStartX;
			//正向：翻过一整页宽度为止；回退：回到起点为止
			boolean forward = mScrollMode == SCROLLMODE.AnimatedScrollingForward;
			// The end test runs only once the speed is non-zero or no distance is left. myEndX is
			// then clamped to exactly one width, or to the start.
			if ((mSpeed != 0 || mXDistance == 0) && (mDirection == DIRECTION.RTOL ? (forward ? moved <= -w : moved >= 0) : (forward ? moved >= w : moved <= 0))) {
				myEndX = myStartX + (forward ? (mDirection == DIRECTION.RTOL ? -w : w) : 0);
				terminate();
			}
		}

		// The pulled corner is on the right edge. Moving it twice the finger's way turns the page
		// fully over one page width: from w to -w forward, from -w back to w backward.
		PointF corner = new PointF(w, mCornerY);
		// For RTOL the touch point starts at w, so a drag of -360 on width 720 puts it at x = 0.
		PointF touch = new PointF((mDirection == DIRECTION.LTOR ? -w : w) + 2 * (myEndX - myStartX), myEndY);
		// touch.x stays strictly left of the corner, and touch.y stays at least 1 px off it.
		// Otherwise computeCurl divides by zero.
		touch.x = Math.min(touch.x, w - 1);
		if (Math.abs(touch.y - mCornerY) < 1)
			touch.y = mCornerY == 0 ? 1 : mCornerY - 1;

		PointF[] p = computeCurl(corner, touch);
		// While the touch point is on the page, the page stays fixed at its left edge: the touch
		// point is pulled towards the corner until the fold starts at x = 0.
		if (touch.x > 0 && p[0].x < 0) {
			// Distances from the corner to the fold scale with the touch offset, so s puts c at
			// exactly x = 0. For w = 720 and c.x = -180, s = 0.8.
			float s = corner.x / (corner.x - p[0].x);
			touch.set(corner.x + (touch.x - corner.x) * s, corner.y + (touch.y - corner.y) * s);
			p = computeCurl(corner, touch);
		}
		PointF c = p[0], e = p[1], b = p[2], j = p[3], hc = p[4], k = p[5], d = p[6], i = p[7];

		//翻起的部分：从折线到角
		mLiftPath.rewind();
		mLiftPath.moveTo(c.x, c.y);
		mLiftPath.quadTo(e.x, e.y, b.x, b.y);
		mLiftPath.lineTo(touch.x, touch.y);
		mLiftPath.lineTo(k.x, k.y);
		mLiftPath.quadTo(hc.x, hc.y, j.x, j.y);
		mLiftPath.lineTo(corner.x, corner.y);
		mLiftPath.close();

		//卷起部分的背面
		mFlapPath.rewind();
		mFlapPath.moveTo(d.x, d.y);
		mFlapPath.lineTo(b.x, b.y);
		mFlapPath.lineTo(touch.x, touch.y);
		mFlapPath.lineTo(k.x, k.y);
		mFlapPath.lineTo(i.x, i.y);
		mFlapPath.close();

		canvas.save();
		// Canvas.clipOutPath needs API level 26.
		canvas.clipOutPath(mLiftPath);
		canvas.drawBitmap(mFrontBitmap, 0, 0, null);
		canvas.restore();

		// The back page where the front is lifted, with a soft shadow falling from the fold
		// towards the corner, a quarter of the pull wide so that it shows past the underside.
		float len = (float) Math.hypot(corner.x - touch.x, corner.y - touch.y);
		// len is never zero, because touch.x is at most w - 1.
		float nx = (corner.x - touch.x) / len;
		float ny = (corner.y - touch.y) / len;
		float fx = (c.x + j.x) / 2;
		float fy = (c.y + j.y) / 2;
		canvas.save();
		canvas.clipPath(mLiftPath);
		canvas.drawBitmap(mBackBitmap, 0, 0, null);
		mShadowPaint.setShader(new LinearGradient(fx, fy, fx + nx * len / 4, fy + ny * len / 4,
				0x50000000, 0x00000000, Shader.TileMode.CLAMP));
		canvas.drawPath(mLiftPath, mShadowPaint);

		// The underside: the front page mirrored across the fold, the perpendicular bisector of
		// the corner and the touch point, then washed paler.
		float mx = (corner.x + touch.x) / 2;
		float my = (corner.y + touch.y) / 2;
		// This reflects across the line n·p = m·n: p' = p - 2(n·p - m·n)n. The linear part is I -
		// 2nnᵀ and the translation is t·n, with t = 2(m·n).
		float t = 2 * (mx * nx + my * ny);
		mMatrix.setValues(new float[] { 1 - 2 * nx * nx, -2 * nx * ny, t * nx, -2 * nx * ny, 1 - 2 * ny * ny, t * ny, 0, 0, 1 });
		// This clip intersects with mLiftPath's clip, and restore() drops both.
		canvas.clipPath(mFlapPath);
		canvas.drawBitmap(mFrontBitmap, mMatrix, mFlapPaint);
		// drawColor fills only the clipped underside, washing it paler.
		canvas.drawColor(0xAAFFFFFF);
		canvas.restore();
	}

	/**
	 * Points of the fold for a corner pulled to touch: c, e, b are the start, control and end of
	 * the curve on the corner's horizontal edge, j, h, k those on the right edge, and d, i the
	 * middles of the two curves.
	 */
	private static PointF[] computeCurl(PointF corner, PointF touch) {
		float gx = (touch.x + corner.x) / 2;
		float gy = (touch.y + corner.y) / 2;
		// e and h are where the perpendicular bisector of corner and touch meets the corner's
		// horizontal edge and the right edge.
		PointF e = new PointF(gx - (corner.y - gy) * (corner.y - gy) / (corner.x - gx), corner.y);
		PointF h = new PointF(corner.x, gy - (corner.x - gx) * (corner.x - gx) / (corner.y - gy));
		// c and j lie half as far again from the corner as e and h.
		PointF c = new PointF(e.x - (corner.x - e.x) / 2, corner.y);
		PointF j = new PointF(corner.x, h.y - (corner.y - h.y) / 2);
		PointF b = intersect(touch, e, c, j);
		PointF k = intersect(touch, h, c, j);
		// (P0 + 2P1 + P2) / 4 is a quadratic Bezier at t = 1/2.
		PointF d = new PointF((c.x + 2 * e.x + b.x) / 4, (c.y + 2 * e.y + b.y) / 4);
		PointF i = new PointF((j.x + 2 * h.x + k.x) / 4, (j.y + 2 * h.y + k.y) / 4);
		return new PointF[] { c, e, b, j, h, k, d, i };
	}

	//直线 p1p2 与直线 p3p4 的交点
	private static PointF intersect(PointF p1, PointF p2, PointF p3, PointF p4) {
		// Each line is written as a·x + b·y = c.
		float a1 = p2.y - p1.y, b1 = p1.x - p2.x, c1 = a1 * p1.x + b1 * p1.y;
		float a2 = p4.y - p3.y, b2 = p3.x - p4.x, c2 = a2 * p3.x + b2 * p3.y;
		// Parallel lines give det 0 and infinite or NaN coordinates.
		float det = a1 * b2 - a2 * b1;
		return new PointF((b2 * c1 - b1 * c2) / det, (a1 * c2 - a2 * c1) / det);
	}
}
