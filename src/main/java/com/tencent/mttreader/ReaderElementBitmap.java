/*
 * Layout element of type 1 that draws a picture inline: either a fixed bitmap or a comment view
 * whose drawing cache is fetched at draw time. Its size is read once, when the bitmap or view is
 * set, so a view that is resized later keeps the old size until setView is called again. It
 * reports its full height as ascent and zero descent, so it sits on the text baseline.
 */
package com.tencent.mttreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.tencent.mtt.external.reader.IReaderCommentView;

public class ReaderElementBitmap implements IReaderElement {
	private Bitmap		mElement;						//Bitmap
	private IReaderCommentView	mView;						//View
	private int			mWidth;						//宽度
	private int			mHeight;					//高度
	private int			mAlign;						//排列方式 0:底部 1:中线 目前只用 底部
	
	//初始化 使用 Bitmap，View 指向null
	public ReaderElementBitmap(Bitmap bm) {
		mView = null;
		mElement = bm;
		mWidth = mElement.getWidth();
		mHeight = mElement.getHeight();
		mAlign = 0;
	}

	public ReaderElementBitmap(IReaderCommentView view) {
		mView = view;
		mElement = null;
		// The view must also be an Android View; its width and height are usually 0 until it has
		// been laid out.
		mWidth = ((View)mView).getWidth();
		mHeight = ((View)mView).getHeight();
		mAlign = 0;
	}

	public void setBitmap(Bitmap bm) {
		mElement = bm;
		mWidth = mElement.getWidth();
		mHeight = mElement.getHeight();
		mAlign = 0;
	}

	public void setView(IReaderCommentView view) {
		mView = view;
		mWidth = ((View)mView).getWidth();
		mHeight = ((View)mView).getHeight();
		mAlign = 0;
	}

	//返回元素的类型
	@Override
	public int getType() {
		return 1;
	}

	//返回元素的宽度 高度
	@Override
	public float getWidth(ReaderLayoutConfig cfg) {
		return mWidth;
	}
	@Override
	public int getAscent() {
		// All of the height counts as ascent, so the line grows upward to fit the image.
		return mHeight;
	}
	@Override
	public int getDescent() {
		return 0;
	}
	@Override
	public void drawElement(Canvas canvas, float x, float y, Paint p) {
		switch (mAlign) {
		case 0:
			if (mView != null)
				mElement = mView.getDrawingCache();
			// Puts the image bottom at the font's descent line, e.g. y 100, descent 5 and height
			// 40 place its top at 65.
			canvas.drawBitmap(mElement, x, y + p.descent() - mElement.getHeight(), p);
			break;
		case 1:
			canvas.drawBitmap(mElement, x, y + (p.descent() + p.ascent() - mElement.getHeight()) / 2, p);
			break;
		}
	}
	@Override
	public char getCharContent() {
		return ' ';
	}
	
	
}
