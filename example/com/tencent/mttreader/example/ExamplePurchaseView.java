// Stand-in for the host app's purchase view (an unpaid billing stand-in): it draws the price and
// a Buy button; a tap on the button only prints a purchase request and never unlocks a chapter.
package com.tencent.mttreader.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.mtt.external.reader.IReaderPurchaseView;

public class ExamplePurchaseView extends View implements IReaderPurchaseView {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mButton = new Rect();
	private Bitmap mCache;
	/**
	 * Kept so that prepareDrawingCache can redraw with the last price; 0 until updateViewState is
	 * called.
	 */
	private int mPrice;

	public ExamplePurchaseView(Context context) {
		super(context);
		mPaint.setTextSize(32);
	}

	@Override
	public void initLayout(int paymentType) {
	}

	@Override
	public synchronized void prepareDrawingCache(int width) {
		// A fixed 240 pixels tall; the width is at least 1 so the bitmap can be created.
		mCache = Bitmap.createBitmap(Math.max(width, 1), 240, Bitmap.Config.ARGB_8888);
		// A 240 by 80 button centred across the width, e.g. width 720 gives x 240 to 480 and y 120
		// to 200.
		mButton.set(width / 2 - 120, 120, width / 2 + 120, 200);
		updateViewState(mPrice);
	}

	@Override
	public synchronized Bitmap getDrawingCache() {
		return mCache;
	}

	@Override
	public synchronized void updateViewState(int price) {
		mPrice = price;
		// Before prepareDrawingCache there is no bitmap; the price is still stored for later
		// drawing.
		if (mCache == null)
			return;
		Canvas canvas = new Canvas(mCache);
		canvas.drawColor(Color.rgb(255, 243, 224));
		mPaint.setColor(Color.rgb(90, 60, 20));
		canvas.drawText("Price: " + price, 40, 70, mPaint);
		mPaint.setColor(Color.rgb(230, 120, 20));
		canvas.drawRect(mButton, mPaint);
		mPaint.setColor(Color.WHITE);
		// The label is centred across the button; adding 12 to the centre puts the baseline so the
		// text sits near the middle.
		canvas.drawText("Buy", mButton.centerX() - mPaint.measureText("Buy") / 2, mButton.centerY() + 12, mPaint);
	}

	@Override
	public boolean touchHandle(int x, int y, int action, int chapterId) {
		// The button rect stays empty until prepareDrawingCache, so no tap hits it before then.
		boolean onButton = mButton.contains(x, y);
		if (onButton && action == MotionEvent.ACTION_UP)
			System.out.println("purchase requested for chapter " + chapterId + " (stand-in: stays unpaid)");
		// Any action on the button is claimed, not only ACTION_UP, which alone prints the request.
		return onButton;
	}
}
