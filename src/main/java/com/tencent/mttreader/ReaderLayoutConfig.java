/*
 * Settings shared by line layout: indent, gap ratios, the text paint with its measuring helper and
 * the visible area. The copy constructor duplicates the paint under a new paint type but shares
 * the same visible Rect object with the source. DP2Pixel and getQuanWidth pass through to the
 * controller.
 */
package com.tencent.mttreader;

import android.graphics.Rect;
import android.text.TextPaint;

public class ReaderLayoutConfig {
	public float mFirstLineIndent;				//单位（字宽） 首行缩进字符个数 设置成0则无首行缩进
	public float mLineGapPercent;				//行间距 比例 单位（字高）
	public float mParagraphGapPercent;			//段间距 比例 单位（字高）
	public TextPaint mPaint;					//使用的文字画笔
	public int mPaintType;						//画笔类型增设标识 判断 mPaint 是放大的 还是 缩小的
	public Rect mVisibleRect;					//可视区大小
	public Boolean mIsNovelMode;				//是否小说模式
	public MeasureTextHelper mHelper;
	private ReaderController mController;		//ReaderController 的引用

	public ReaderLayoutConfig(ReaderController controller, TextPaint p, int t) {
		mController = controller;
		mPaint = p;									
		mPaintType = t;								
		mIsNovelMode = false;						
		// The helper is bound to this exact paint object, so replacing mPaint later leaves the
		// helper measuring the old one.
		mHelper = new MeasureTextHelper(mPaint);	
	}

	public ReaderLayoutConfig(ReaderLayoutConfig cfg, int t) {
		mController = cfg.mController;
		mPaint = new TextPaint(cfg.mPaint);			//copy contructor
		mPaintType = t;								
		mHelper = new MeasureTextHelper(mPaint);	
		mFirstLineIndent = cfg.mFirstLineIndent;	
		mLineGapPercent = cfg.mLineGapPercent;		
		mParagraphGapPercent = cfg.mParagraphGapPercent;
		mVisibleRect = cfg.mVisibleRect;			
		mIsNovelMode = cfg.mIsNovelMode;			
	}

	public int DP2Pixel(int dp) {
		return mController.mReader.DP2Pixel(dp);
	}

	public int getQuanWidth() {
		return mController.mQuanCommentBitmap.getWidth();
	}
}
