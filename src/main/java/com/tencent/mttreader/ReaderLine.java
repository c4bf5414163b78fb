/*
 * One laid-out line of a paragraph: its char range inside the paragraph, the x start of each char
 * plus one closing end slot, and its vertical metrics. adjustXPos shifts those x values for the
 * chosen alignment and writes the end slot. The class is Java-serializable with the default field
 * handling.
 */
package com.tencent.mttreader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ReaderLine implements Serializable {
	private static final long serialVersionUID = 1L;
	public int 	mLineStart;						//段落内行的起始位置（字符数），从0开始
	public int 	mLineEnd;						//段落内行的结束位置(字符数)，从0开始
	public float[] mLineXPos;					//每个字符的起始位置，[0, mLineEnd - mLineStart]， 最后一个为行末位置（第mLineEnd - mLineStart + 1位），前(mLineEnd - mLineStart)位 代表每个字符的X轴的起始绘制位置（位置，而非宽度）
	public float mPageYPos;						//页面需要左移的距离（用缩放倍率*原数据的方式，标识缩放 与平移是 同时的）
	public float mLineYPos;							//行初始位置（未进行平移以及缩放的原始数据）
	public boolean isFirstLine;					//是否第一行
	public boolean isLastLine;					//是否第最后一行
	public ReaderParagraph mParagraph;			//段落的指针
	public float mAscent;						//正值，处理所有字符的最高高度(行高)
	public float mDescent;						//正值，处理所有字符的最小高度值(行深)
	public boolean mVisible;					//行是否可见
	public float widthGap;							//实际剩余+转移用的空格的宽度
	public float mGapAfterLine;							//行距(行深)

	public ReaderLine(int lineStart, int lineEnd, float[] lineXPos,
			ReaderParagraph paragraph, float lineAscent, float lineDescent) {
		mLineStart = lineStart;
		mLineEnd = lineEnd;
		// One slot longer than the char count; the constructor leaves the closing slot at 0 until
		// adjustXPos sets it.
		mLineXPos = new float[lineEnd - lineStart + 1];
		System.arraycopy(lineXPos, 0, mLineXPos, 0, lineEnd - lineStart);
		if (paragraph.getSpecialType() == ReaderParagraph.SPECIAL_LINE1 ||
			paragraph.getSpecialType() == ReaderParagraph.SPECIAL_LINE2) {
			// Lines of the two special line types get a fixed height of 1 and no descent, whatever
			// the measured metrics.
			mAscent = 1.0f;
			mDescent = 0.0f;
		} else {
			mAscent = lineAscent;
			mDescent = lineDescent;
		}
		
		isFirstLine = false;
		isLastLine = false;
		mParagraph = paragraph;
		mVisible = true;
	}

	public ReaderLine() {
		mDescent = 0.0f;
		mAscent = 0.0f;
		mVisible = true;
	}

	//align: 0 两端对齐, 2 居中, 3 右对齐
	public void adjustXPos(float lineWidth, float viewWidth, boolean useSpace, int align) {
		
		// total is the char count and also the index of the closing slot.
		int total = mLineEnd - mLineStart;
		float gap;
		
		switch (align) {
		case ReaderParagraph.ALIGN_CENTER:
			gap = (viewWidth - lineWidth) / 2;
			for (int i = 0; i <= total - 1; i++) {
				mLineXPos[i] += gap;
			}
			break;
		case ReaderParagraph.ALIGN_RIGHT:
			gap = viewWidth - lineWidth;
			for (int i = 0; i <= total - 1; i++) {
				mLineXPos[i] += gap;
			}
			break;
		case ReaderParagraph.ALIGN_LEFTRIGHT:
			if (!isLastLine && total != 1 && useSpace){
				gap = (viewWidth - lineWidth) / (total -1);
				for (int i = 0; i <= total - 1; i++) {
					mLineXPos[i] += gap * i;
				}
			} else {
				// Unjustified lines close at their own width and leave the char positions as they
				// are.
				mLineXPos[total] = lineWidth;
				return;
			}
		// The justify case falls through to here, and left alignment does nothing; both then close
		// the line at the full view width.
		default:
		}
		mLineXPos[total] = viewWidth;
	}

	public String dumpLineInfo(ReaderCoreData cd) {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}
	//逻辑上的空行 mParagraph返回空
	public boolean isSpecialLine() {
		return (mParagraph == null);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
}
