/*
 * Layout element of type 0 holding one character; its width is measured through the layout
 * config's helper, and it draws that one char at the given baseline point. It reports zero ascent
 * and descent.
 */
package com.tencent.mttreader;

import android.graphics.Canvas;
import android.graphics.Paint;

public class ReaderElementNormal implements IReaderElement {
	private char mElement[] = new char[1];					//保存排版元素里面的具体数据 只有1个字符

	//初始化 清空数据，并存储 字符 ch
	public ReaderElementNormal(char ch) {
		mElement[0] = ch;
	}
	
	//返回元素的类型
	@Override
	public int getType() {
		return 0;
	}

	//返回元素 的 宽度 高度
	@Override
	public float getWidth(ReaderLayoutConfig cfg) {
		return cfg.mHelper.getWidth(mElement[0]);
	}
	@Override
	public int getAscent() {
		return 0;
	}
	@Override
	public int getDescent() {
		return 0;
	}
	@Override
	public void drawElement(Canvas canvas, float x, float y, Paint p) {
		canvas.drawText(mElement, 0, 1, x, y, p);
	}
	@Override
	public char getCharContent() {
		return mElement[0];
	}
	
	
}
