/*
 * Reveals a page behind a horizontal line that moves down over time. Above the line the canvas
 * shows mBackBitmap and below it mFrontBitmap, with a soft shadow just under the line. start
 * resets the line and the clock, and each DrawCanvas call advances the line by the elapsed time.
 * pause and resume freeze and release it, and scrollManual nudges it by hand. When the line
 * reaches the bitmap height it is clamped and isStopped reports true.
 */
package com.tencent.mttreader.Animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.animation.AnimationUtils;

import com.tencent.mttreader.MTTReader;

public class AnimationScan {
	private LinearGradient mGradient;
	private Paint mPaint;
	private int mSpeed = 1;
	private MTTReader mReader;
	private float mDeltaY = 0;
	private boolean mStopped;
	private boolean mPause;
	private Bitmap mFrontBitmap = null;
	private Bitmap mBackBitmap = null;
	private long mLastTimeStamp = 0;
	private Rect mRectUP;
	private Rect mRectDown;
	private Path mShadowPath;
	private Matrix mMtx;

	public AnimationScan(MTTReader reader) {
		mReader = reader;
		mRectUP = new Rect();
		mRectDown = new Rect();
		mShadowPath = new Path();
		mMtx = new Matrix();
		// The vertical gradient fades over 7 dp from translucent black to transparent. CLAMP keeps
		// it transparent beyond that, so only the top of the 15 dp shadow band is shaded.
		mGradient = new LinearGradient(0, 0, 0, mReader.DP2Pixel(7), 0x30000000, 0x00000000, Shader.TileMode.CLAMP);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setShader(mGradient);
	}

	private void Log(String name, String content) {
		mReader.Log(name, content);
	}

	public void setParameter(Bitmap nextPageBitmap, Bitmap curPageBitmap) {
		mFrontBitmap = nextPageBitmap;
		mBackBitmap = curPageBitmap;
	}

	public void start() {
		mDeltaY = 0;
		mStopped = false;
		// Restarting the clock here keeps the first frame's elapsed time small, so the line does
		// not jump on the first draw.
		mLastTimeStamp = AnimationUtils.currentAnimationTimeMillis();
	}

	public void stop() {
		mStopped = true;
		mDeltaY = 0;
	}

	public void setSpeed(int speed) {
		mSpeed = speed;
	}

	public int getSpeed() {
		return mSpeed;
	}

	// 暂停滚屏
	public void pause() {
		Log("Reader", "Animation scan pause");
		mPause = true;
	}

	// 继续滚屏
	public void resume() {
		Log("Reader", "Animation scan resume");
		mPause = false;
	}

	public boolean isStopped() {
		return mStopped;
	}

	public void scrollManual(int speed) {
		if (mStopped) {
			return;
		}
		// Clamped to 0..height, so a negative speed scrolls back up. Calls are ignored once
		// stopped.
		mDeltaY = Math.min(mBackBitmap.getHeight(), Math.max(0, mDeltaY + speed));
	}

	public void DrawCanvas(Canvas canvas) {

		long currentTime = AnimationUtils.currentAnimationTimeMillis();
		long delta = currentTime - mLastTimeStamp;
		// The clock advances even while paused, so after resume the line continues from where it
		// stood instead of jumping by the paused time.
		mLastTimeStamp = AnimationUtils.currentAnimationTimeMillis();
		if (!mPause) {
			// Growth is quadratic in speed, since mSpeed also scales the pixel step: at speed 2,
			// 50 ms adds 0.5 × 2 × DP2Pixel(2) px.
			mDeltaY += (delta / 100.0f) * mSpeed * mReader.DP2Pixel(mSpeed);
		}
		if (mDeltaY > mBackBitmap.getHeight()) {
			mDeltaY = mBackBitmap.getHeight();
			mStopped = true;
		}

		mRectUP.set(0, 0, mBackBitmap.getWidth(), (int)mDeltaY);
		mRectDown.set(0, (int)mDeltaY, mBackBitmap.getWidth(), mBackBitmap.getHeight());
		// The same rectangle serves as source and destination, so neither bitmap moves; only the
		// split line between them does.
		canvas.drawBitmap(mBackBitmap, mRectUP, mRectUP, null);
		canvas.drawBitmap(mFrontBitmap, mRectDown, mRectDown, null);

		mShadowPath.rewind();
		mShadowPath.moveTo(0, mDeltaY);
		mShadowPath.lineTo(mBackBitmap.getWidth(), mDeltaY);
		mShadowPath.lineTo(mBackBitmap.getWidth(), mDeltaY + mReader.DP2Pixel(15));
		mShadowPath.lineTo(0, mDeltaY + mReader.DP2Pixel(15));
		mShadowPath.close();
		mMtx.reset();
		// The gradient starts at y = 0 in its own space, so it is shifted to the line each frame
		// to keep the shadow attached to it.
		mMtx.postTranslate(0, mDeltaY);
		mGradient.setLocalMatrix(mMtx);
		canvas.drawPath(mShadowPath, mPaint);
	}
}
