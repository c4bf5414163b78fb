package com.tencent.mttreader;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One element of a paragraph: a character (type 0) or a bitmap (type 1).
 */
public interface IReaderElement {
	int getType();

	/**
	 * Of the measures, only the width takes the layout config.
	 */
	float getWidth(ReaderLayoutConfig cfg);

	int getAscent();

	int getDescent();

	void drawElement(Canvas canvas, float x, float y, Paint p);

	char getCharContent();
}
