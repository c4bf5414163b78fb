/*
 * Holds one paragraph of a book as three parallel arrays (elements, styles, break flags) plus the
 * byte range it covers in the source input. Text and bitmaps are appended with addStringContent
 * and addBitmapContent, or the text is loaded later by checkContent, which reads that byte range
 * and decodes it. breakToLine lays the elements out into ReaderLine objects across the visible
 * rectangle and caches them until clearLineInfo is called. Special paragraphs, meaning any
 * positive type other than finish tips, get a single truncated line instead of greedy wrapping.
 * Only the byte range is serialized.
 */
package com.tencent.mttreader;

import android.graphics.Bitmap;
import android.view.View;

import com.tencent.mtt.external.reader.IReaderCommentView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public class ReaderParagraph {
    public ReentrantLock mLock = new ReentrantLock();
	/**
	 * mContent, mStyleList and mBreaks are parallel arrays of length mLength; every method that
	 * grows or rebuilds them reallocates all three together.
	 */
	public IReaderElement[] mContent;
    public String mContentStr;
    private int[] mStyleList;
	public float[] mPosition;
	/**
	 * Per-element break flags filled by the LineBreaker; breakToLineInternal only ends a line
	 * after an element whose flag is not 2, and bitmap elements get 1.
	 */
	public byte[] mBreaks;
	public int mLength = 0;
	/**
	 * Source byte range; checkContent reads mByteEnd - mByteStart bytes starting at mByteStart,
	 * and these two values are all that writeObject stores.
	 */
	public int mByteStart = 0;
	public int mByteEnd = 0;
    private ArrayList<ReaderLine> mLineList = new ArrayList<ReaderLine>();
	public int mAlign = 0;
	/**
	 * True once mLineList holds a finished layout; breakToLine then reuses the lines until
	 * clearLineInfo resets this flag.
	 */
	public boolean mBreaked;
	public ReaderCoreData mRCD;
	public boolean mSpecial;
    /**
     * 0 means a normal paragraph; any positive value makes isSpecialParagraph true.
     */
    private int mSpecialType = 0;

	static final public int ALIGN_LEFTRIGHT 	= 0;
	static final public int ALIGN_LEFT			= 1;
	static final public int ALIGN_CENTER		= 2;
	static final public int ALIGN_RIGHT			= 3;
	
	static final public int SPECIAL_NONE 		= 0;
	static final public int SPECIAL_LINE1 		= 1;
	static final public int SPECIAL_COMMENT1 	= 2;
	static final public int SPECIAL_COMMENT2 	= 3;
	static final public int SPECIAL_QUAN 		= 4;
	static final public int SPECIAL_LINE2 		= 5;
	static final public int SPECIAL_AD			= 6;
    static final public int SPECIAL_FINISHTIPS  = 7;
    static final public int SPECIAL_COMMENT     = 8;
    static final public int SPECIAL_MAX         = 9;

	/**
	 * Creates an empty paragraph with no element arrays.
	 */
	public ReaderParagraph() {
		mContent = null;
		mLength = 0;
		mByteStart = 0;
		mByteEnd = 0;
		mBreaks = null;
		mSpecial = true;
	}
	
	/**
	 * Copies the content, style and break arrays truncated to mLength, the byte range and the
	 * alignment; the line list starts empty with mBreaked false, so the copy must be broken again,
	 * and mRCD, mContentStr and the special type are not carried over.
	 */
	public ReaderParagraph(ReaderParagraph para) {
		mContent = (para.mContent != null) ? Arrays.copyOf(para.mContent, para.mLength): null;
        mStyleList = (para.mStyleList != null) ? Arrays.copyOf(para.mStyleList, para.mLength): null;
		mBreaks = (para.mBreaks != null) ? Arrays.copyOf(para.mBreaks, para.mLength): null;
		mLength = para.mLength;
		mByteStart = para.mByteStart;
		mByteEnd = para.mByteEnd;
        mLineList = new ArrayList<ReaderLine>();
        mAlign = para.mAlign;
	}

	/**
	 * The byte range starts collapsed at byteStart; in extractor mode only the raw string is kept
	 * and mLength stays 0, otherwise addStringContent builds the elements and widens the range to
	 * byteEnd.
	 */
	public ReaderParagraph(ReaderCoreData coreData, String str, int byteStart, int byteEnd, LineBreaker lb) {
		mAlign = 0;
		mByteStart = mByteEnd = byteStart;
        mSpecialType = 0;
        mContentStr = null;
		mRCD = coreData;
        if (coreData.mExtractorMode) {
            mContentStr = str;
        } else {
            addStringContent(str, byteStart, byteEnd, lb);
        }
	}
	
	/**
	 * Returns the text stored by the extractor-mode constructor or by updateContent, or an empty
	 * string when none was stored.
	 */
	public String getStringContent() {
		if (mContentStr != null) {
			return mContentStr;
		} else {
            return "";
		}
	}

	/**
	 * Appends str by allocating arrays of the combined length and copying the old prefix. For
	 * example, oldLen 3 and str "ab" give mLength 5, with new elements at 3 and 4. Break flags for
	 * the new text are computed from that text alone. A null str changes nothing, including the
	 * byte range.
	 */
	public void addStringContent(String str, int byteStart, int byteEnd, LineBreaker lb) {
		int oldLen = mLength;
		IReaderElement[] oldContent = mContent;
		int[] oldStyleList = mStyleList;
		byte[] oldBreaks = mBreaks;
		
		if (str != null) {
			mLength += str.length();
			
			mContent = new IReaderElement[mLength];
			mStyleList = new int[mLength];
			mBreaks = new byte[mLength];
			
			if (oldLen == 0) {
				char[] c = new char[str.length()];
				str.getChars(0, str.length(), c, 0);
				lb.setLineBreaks(c, 0, str.length(), mBreaks);
			} else {
				System.arraycopy(oldContent, 0, mContent, 0, oldLen);
				System.arraycopy(oldStyleList, 0, mStyleList, 0, oldLen);
				System.arraycopy(oldBreaks, 0, mBreaks, 0, oldLen);
				
				byte[] newBreaks = new byte[str.length()];
				char[] c = new char[str.length()];
				str.getChars(0, str.length(), c, 0);
				lb.setLineBreaks(c, 0, str.length(), newBreaks);
				
				System.arraycopy(newBreaks, 0, mBreaks, oldLen, str.length());
			}
			
			for (int i = oldLen; i < str.length() + oldLen; i++) {
				mContent[i] = new ReaderElementNormal(str.charAt(i - oldLen));
				mStyleList[i] = 0;
			}
			
        	// The range only widens: the start moves down and the end moves up.
        	mByteStart = Math.min(mByteStart, byteStart);
        	mByteEnd = Math.max(mByteEnd, byteEnd);
		}
	}
	
	/**
	 * Appends one bitmap element with break flag 1 by the same grow-and-copy step; a null bitmap
	 * changes nothing.
	 */
	public void addBitmapContent(Bitmap bmp, int byteStart, int byteEnd) {
		int oldLen = mLength;
		IReaderElement[] oldContent = mContent;
    	int[] oldStyleList = mStyleList;
		byte[] oldBreaks = mBreaks;
		
		if (bmp != null) {
			mLength++;
			
			mContent = new IReaderElement[mLength];
			mStyleList = new int[mLength];
			mBreaks = new byte[mLength];
			
			if (oldLen == 0) {
				mBreaks[0] = 1;
			} else {
				System.arraycopy(oldContent, 0, mContent, 0, oldLen);
            	System.arraycopy(oldStyleList, 0, mStyleList, 0, oldLen);
				System.arraycopy(oldBreaks, 0, mBreaks, 0, oldLen);
					
				mBreaks[oldLen] = 1;
			}
			
			// Runs once, since mLength is exactly oldLen + 1.
			for (int i = oldLen; i < mLength; i++) {
				mContent[i] = new ReaderElementBitmap(bmp);
            	mStyleList[i] = 0;
			}
		}
	}
	
	/**
	 * Content and lines are not written, so a paragraph restored by readObject has null content
	 * until checkContent reloads it from this range.
	 */
	public void writeObject(DataOutputStream outStream) throws IOException
	 {
		 outStream.writeInt(mByteStart);
		 outStream.writeInt(mByteEnd);
	 }
	 
	 /**
	  * Reads the two ints in the same order writeObject wrote them.
	  */
	 public void readObject(DataInputStream inStream) throws IOException {
		 mByteStart = inStream.readInt();
		 mByteEnd = inStream.readInt();
	 }
	 
	/**
	 * Takes the lock so a layout in progress is not cleared halfway; the next breakToLine then
	 * rebuilds the lines.
	 */
	public void clearLineInfo() {
        mLock.lock();
		mBreaked = false;
		mLineList.clear();
        mLock.unlock();
	}

	public void setAlign(int align) {
		mAlign = align;
	}
	
	/**
	 * An out-of-range offset yields style 0 instead of throwing.
	 */
	public int getStyle(int off) {
		if (off < 0 || off >= mLength) return 0;
		
		return mStyleList[off];
	}
	
	/**
	 * Rebuilds the content from str under the lock. The byte range is kept, and quanStart is not
	 * used.
	 */
	public void updateContent(String str, LineBreaker lb, int quanStart) {
        mLock.lock();
        try {
            mContent = null;
            mStyleList = null;
            mBreaks = null;
            mLength = 0;

            mContentStr = str;
            addStringContent(str, mByteStart, mByteEnd, lb);
        } finally {
            mLock.unlock();
        }
	}
	
	/**
	 * Styles run from start up to, but not including, the last two elements: start 4 with mLength
	 * 10 sets indices 4 to 7.
	 */
	public void updateQuanStyle(int style, int start) {
		for (int i = start; i < mLength - 2; i++)
        {
            mStyleList[i] = style;
        }
	}

    /**
     * Starts one past start and runs to the last element: start 4 with mLength 10 sets indices 5
     * to 9.
     */
    public void updateCommentStyle(int style, int start) {
        for(int i = start + 1; i < mLength; i++)
            mStyleList[i] = style;
    }
	
	public void clearStyle(int style) {
		if (mStyleList != null) {
			Arrays.fill(mStyleList, style);
		}
	}
	
	/**
	 * Loads the text only when there is no content. A short read leaves mContent null, so a later
	 * call tries again. Any error, including a negative byte count, is printed and swallowed.
	 */
	public void checkContent(ReaderCoreData coreData, LineBreaker lb) {	
		try {
			if (mContent == null) {
				int byteCount = mByteEnd - mByteStart;
				byte[] buf = new byte[byteCount];
				
				if (coreData.mInput.readBuffer(buf, mByteStart, byteCount) == byteCount) {
					String str = new String(buf, coreData.mEncoding);
					updateContent(str, lb, 0);
				}
			}
		} catch(Throwable o) {
			o.printStackTrace();
		}
	}
	
	/**
	 * Returns the index in mLineList of the line created by a forced break at targetIdx, or 0; the
	 * special path always returns 0.
	 */
	public int breakToLine(ReaderCoreData coreData, ReaderLayoutConfig layoutConfig, int targetIdx) {
        if (isSpecialParagraph() && mSpecialType != SPECIAL_FINISHTIPS) {
            return breakToLineSpecial(coreData, layoutConfig, targetIdx);
        } else {
            return breakToLineInternal(coreData, layoutConfig, targetIdx);
        }
    }

    /**
     * Builds one line holding as many elements as fit. The buffer is allocated before taking the
     * lock, so an allocation failure returns 0 with no lines and mBreaked unchanged.
     */
    private int breakToLineSpecial(ReaderCoreData coreData, ReaderLayoutConfig layoutConfig, int targetIdx) {
        float[] buf;
        try {
            buf = new float[mLength + 1];
        } catch(Throwable x) {
            x.printStackTrace();
            return 0;
        }

        mLock.lock();

        if (mBreaked) {
            mLock.unlock();
            return 0;
        }

        mLineList.clear();

        float xStart = layoutConfig.mVisibleRect.left;
        float xEnd = layoutConfig.mVisibleRect.right;
        float length;
        int breakAt;
        // After an overflow, elements are dropped until at least three '.' widths of space remain
        // before xEnd.
        float threshold = 3 * layoutConfig.mHelper.getWidth('.');
        // Ad paragraphs reserve the quan width at the right edge.
        if (mSpecialType == SPECIAL_AD) {
            xEnd -= layoutConfig.getQuanWidth();
        }
        // Line height starts at the font's ascent plus descent, and any taller bitmap raises it.
        float maxHeight = layoutConfig.mPaint.descent() -layoutConfig.mPaint.ascent();

        for (breakAt = 0; breakAt < mLength; breakAt++) {
            float w;
            // The first element of an ad paragraph gets 6 dp of extra width after it.
            if (breakAt == 0 && mSpecialType == SPECIAL_AD) {
                w = mContent[breakAt].getWidth(layoutConfig) + layoutConfig.DP2Pixel(6);
            } else {
                w = mContent[breakAt].getWidth(layoutConfig);
            }
            buf[breakAt] = xStart;
            xStart += w;
            if (mContent[breakAt] instanceof ReaderElementBitmap) {
                if (mContent[breakAt].getAscent() > maxHeight) {
                    maxHeight = mContent[breakAt].getAscent();
                }
            }
            // Example: if element 4 overflows, it is removed, and then elements 3, 2 and so on are
            // removed while their right edge plus the threshold still passes xEnd; breakAt++ turns
            // the last kept index into an exclusive end. An overflow at element 0 is not
            // truncated.
            if (xStart > xEnd) {
                if (breakAt > 0) {
                    do {
                        xStart -= w;
                        breakAt--;

                        w = mContent[breakAt].getWidth(layoutConfig);

                    } while (xStart + threshold > xEnd && breakAt > 0);
                    breakAt++;
                    break;
                }
            }
        }

        // Right edge of the kept content, or of all content when nothing was cut.
        length = xStart;

        // Ascent is maxHeight minus descent, so the line's total height equals maxHeight.
        ReaderLine line = new ReaderLine(0, breakAt, buf, this, maxHeight - layoutConfig.mPaint.descent(), layoutConfig.mPaint.descent());
        line.mGapAfterLine = (line.mAscent + line.mDescent) * layoutConfig.mLineGapPercent;
        line.isFirstLine = true;
        line.isLastLine = true;
        // For ads, the content's own end is passed as the right limit instead of the visible edge.
        if (mSpecialType == SPECIAL_AD) {
            xEnd = length;
        }

        line.adjustXPos(length, xEnd, layoutConfig.mIsNovelMode, mAlign);

        mLineList.add(line);
        mBreaked = true;

        mLock.unlock();

        return 0;
    }

	/**
	 * Greedy wrapping: each line ends at its latest allowed break, or just before the overflowing
	 * element when there is none. A break is also forced at targetIdx when it is greater than 0.
	 */
	private int breakToLineInternal(ReaderCoreData coreData, ReaderLayoutConfig layoutConfig, int targetIdx) {
		float[] buf;
		try {
			buf = new float[mLength + 1];
		} catch(Throwable x) {
			x.printStackTrace();
			return 0;
		}

        mLock.lock();
		// Lines already exist, so return the index of the line starting at targetIdx, or 0 if none
		// does. The lock is held while the list is read.
		if (mBreaked) {
			try {
				//find target line
				for (Iterator<ReaderLine> iter = mLineList.iterator(); iter.hasNext();) {
					ReaderLine line = iter.next();
					if (line.mLineStart == targetIdx) {
						return mLineList.indexOf(line);
					}
				}

				return 0;
			} finally {
				mLock.unlock();
			}
		}

        mLineList.clear();

		float xStart 	= layoutConfig.mVisibleRect.left;
        float xEnd      = layoutConfig.mVisibleRect.right;
        // Normal paragraphs have every style reset to the config's paint type, overwriting values
        // set by updateQuanStyle or updateCommentStyle.
        if (mSpecialType == SPECIAL_NONE) {
            Arrays.fill(mStyleList, layoutConfig.mPaintType);
        }
		
		// lastSpace is the exclusive end the line would have at its latest allowed break, and
		// length is the x at that point; -1 means no break has been found yet on this line.
		int lastSpace 	= -1;
		int lineStart 	= 0;
		float length 		= 0;
		int breakAt;
		int retIdx = 0;
		float w;
		boolean isFirstLine = false;
		for (breakAt = 0; breakAt < mLength; breakAt++) {
			if (breakAt == 0) {
				xStart = layoutConfig.mFirstLineIndent + layoutConfig.mVisibleRect.left;
				isFirstLine = true;
			}
			w = mContent[breakAt].getWidth(layoutConfig);				
			// buf holds x positions relative to the current line, indexed by breakAt - lineStart.
			buf[breakAt - lineStart] = xStart;
			xStart += w;
			// Example: lineStart 0, lastSpace 3 and an overflow at 5 emit a line for 0 to 3;
			// elements 3 to 5 are then shifted so element 3 starts at the left edge, and lineStart
			// becomes 3.
			if (xStart > xEnd || (targetIdx > 0 && breakAt == targetIdx)) {
                // With no allowed break on the line, the overflowing element itself starts the
                // next line, and length is its left x.
                if (lastSpace == -1) {
                    length = xStart - w;
                    lastSpace = breakAt;
                }
				
				ReaderLine line = new ReaderLine(lineStart, lastSpace, buf, this, -layoutConfig.mPaint.ascent() , layoutConfig.mPaint.descent());
				line.mGapAfterLine = (line.mAscent + line.mDescent) * layoutConfig.mLineGapPercent;
				line.isFirstLine = isFirstLine;
				line.isLastLine = false;
				isFirstLine = false;

                line.adjustXPos(length, xEnd, layoutConfig.mIsNovelMode, mAlign);

				mLineList.add(line);
				
				//move the positions after the break to the start of the next line
				for (int i = lastSpace; i <= breakAt; i++) {
					buf[i - lastSpace] = buf[i - lineStart] - length + layoutConfig.mVisibleRect.left;
				}
				
				xStart = layoutConfig.mVisibleRect.left + (xStart - length);
				
				// The next line will take index mLineList.size(), so that index is returned for a
				// target break.
				if (targetIdx > 0 && breakAt == targetIdx) {
					retIdx = mLineList.size();
				}
				lineStart = lastSpace;
				lastSpace = -1;
			} else {
				// 2 marks a position where the line must not be broken
				if (mBreaks[breakAt] != 2) {
	    	        // The line may end after this element, with length at its right edge.
	    	        lastSpace = breakAt + 1;
	    	        length = xStart;
	    		}
		    }
		}

		// The remaining elements form the last line, whose gap also adds the paragraph gap.
		ReaderLine line = new ReaderLine(lineStart, breakAt, buf, this, -layoutConfig.mPaint.ascent(), layoutConfig.mPaint.descent());
        line.mGapAfterLine = (line.mAscent + line.mDescent) * (layoutConfig.mLineGapPercent + layoutConfig.mParagraphGapPercent);
        line.isFirstLine = isFirstLine;
		line.isLastLine = true;

        line.adjustXPos(xStart, xEnd, layoutConfig.mIsNovelMode, mAlign);

		mLineList.add(line);
		mBreaked = true;
        mLock.unlock();

		return retIdx;
	}

    /**
     * Only comment paragraphs change here. The current data is pushed to the comment view, and the
     * paragraph becomes a single bitmap element that wraps the view; an existing element is reused
     * when present.
     */
    public void prepareSpecialContent() {
        if (mSpecialType != SPECIAL_COMMENT) return;

        IReaderCommentView commentView = mRCD.mCommentView;
        if (commentView != null && mRCD.isNeedCommentView()) {
            commentView.updateViewState(mRCD.mADContent,
                    mRCD.mComment1Enable ? mRCD.mCommentUserName1: null, mRCD.mComment1Enable ? mRCD.mCommentContent1: null,
                    mRCD.mQuanEnable ? mRCD.mQuanPostName: null, mRCD.mQuanEnable ? mRCD.mQuanPostCount: 0, mRCD.mShowFinishTips);

            // Rebuilds unless the content is already exactly one bitmap element.
            if (mLength != 1 || !(mContent[0] instanceof ReaderElementBitmap)) {
                mLength = 1;
                mContent = new IReaderElement[mLength];
                mStyleList = new int[mLength];
                mBreaks = new byte[mLength];
                mBreaks[0] = 1;

                mContent[0] = new ReaderElementBitmap(commentView);
                mStyleList[0] = 0;
            } else {
                ((ReaderElementBitmap)mContent[0]).setView(commentView);
            }

            if (mBreaked) {
                ReaderLine firstLine = getLineById(0);
                // Setting ascent to the view height minus descent makes the cached line exactly as
                // tall as the view.
                firstLine.mAscent = ((View)commentView).getHeight() - firstLine.mDescent;
            }
        }
    }
	
	/**
	 * A len of -1 means up to the end: start 2 with mLength 5 joins 3 elements.
	 */
	public String getContent(int start, int len) {
		if (len == -1) len = mLength - start;
		
		String str = "";
		for (int i = 0; i < len; i++) {
			str += mContent[start + i].getCharContent();
		}
		
		return str;
	}
	
	/**
	 * Appends without the lock and without setting mBreaked, so getLineById ignores the line until
	 * mBreaked is true.
	 */
	public void addLine(ReaderLine line) {
		mLineList.add(line);
	}
	
	/**
	 * Returns null when no layout is cached or idx is out of range.
	 */
	public ReaderLine getLineById(int idx) {
		if (mBreaked) {
			if (idx >= 0 && idx < mLineList.size())
				return mLineList.get(idx);
		}
		
		return null;
	}
	
	public int getLineCount() {
		if (mBreaked) return mLineList.size();
		else return 0;
	}

    public void setSpecialType(int type) {
        mSpecialType = type;
    }

    public int getSpecialType() {
        return mSpecialType;
    }

    public boolean isADParagraph() {
        return mSpecialType == SPECIAL_AD;
    }

    public boolean isQuanParagraph() {
        return mSpecialType == SPECIAL_QUAN;
    }

    public boolean isFinishTipsParagraph() {
        return mSpecialType == SPECIAL_FINISHTIPS;
    }

    /**
     * True for every positive type, finish tips included, though breakToLine lays finish tips out
     * like normal text.
     */
    public boolean isSpecialParagraph() {
        return mSpecialType > 0;
    }
}
