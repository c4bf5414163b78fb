package com.tencent.mttreader;

import android.text.TextPaint;

import java.util.HashMap;

/**
 * Keeps each character's width with the paint as it is now; the UI thread and the page-split
 * thread measure at the same time.
 */
public class MeasureTextHelper {
	private final TextPaint mPaint;
	private final HashMap<Character, Float> mWidths = new HashMap<Character, Float>();

	public MeasureTextHelper(TextPaint paint) {
		mPaint = paint;
	}

	/**
	 * The lock guards the HashMap shared by both threads. Widths are cached per char only, so they
	 * stay stale until refresh().
	 */
	public synchronized float getWidth(char ch) {
		Float w = mWidths.get(ch);
		if (w == null) {
			w = mPaint.measureText(String.valueOf(ch));
			mWidths.put(ch, w);
		}
		return w;
	}

	//画笔的字号或字体改变后调用
	public synchronized void refresh() {
		mWidths.clear();
	}
}
