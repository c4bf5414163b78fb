/*
 * Lays out and draws book content as one continuous vertical strip, scrolled by touch, fling, page
 * turns, auto-turn and text-to-speech. A position is a chapter, paragraph and line triple.
 * findPosByY walks line by line from an anchor whose y is known and writes each visited line's
 * mLineYPos, so it both searches and lays out. computeScroll keeps the controller's mCurrPos on
 * the line at the top edge. onDraw then draws downward from that line. Touch handling feeds drags
 * into smoothScrollBy, releases into fling, and long presses into selection with two select bars.
 * Purchase views of special chapters are collected only while scrolling is idle. initPosition must
 * place the first anchor before any of this works.
 */
package com.tencent.mttreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.tencent.mtt.external.reader.IReaderCommentView;
import com.tencent.mttreader.Animation.AnimationBase;

import java.util.ArrayList;

public class ReaderLinearView extends View implements IReaderView {
    
    
    /**
     * Extra gap in dp, converted with DP2Pixel, added below a chapter's last line. findPosByY,
     * drawInternal and computeScroll all add it the same way, so layout, drawing and scroll limits
     * agree.
     */
    private static int CHAPTER_GAP = 80;
    /**
     * Runs the long-press and selection auto-scroll callbacks on the thread that built the view.
     */
    final Handler mHandler;
    /**
     * Last touch point in view coordinates; getScrollY() is added wherever a content position is
     * needed.
     */
    int mLastMotionX;
    int mLastMotionY;
    /**
     * Also serves as the animation duration that smoothScrollBy passes to the Scroller.
     */
    private final int ANIMATED_SCROLL_GAP = 250;                   //滚动间隔，单位ms
    ReaderController mController;
    private Scroller mScroller;
    private long mLastScroll;                                           //上次滚动时间
    private boolean isDragging;
    private Paint mBGPaint;
    /**
     * Set by createBitmap; while mBitmap is null, saveCurrentFrame, changeColorAnimated and
     * animated drawing all do nothing.
     */
    private Bitmap mBitmap;
    private Bitmap mTmpBitmap;  
    private Bitmap mDrawBitmap; 
    /**
     * Offscreen canvas that saveCurrentFrame and changeColorAnimated point at their target bitmap
     * before rendering.
     */
    private Canvas mCanvas;
    private Canvas mDrawCanvas;
    private AnimationBase mAnimation;
    /**
     * Copied from the controller's visual rect in initPosition; the top line of content sits at
     * mTopMargin below the scroll offset.
     */
    public int mTopMargin;
    public int mBottomMargin;

    private int mTouchSlop;
    private int mLongPressTimeout;
    /**
     * Both velocities stay 0 when no ViewConfiguration is available, so any non-zero release
     * velocity then starts a fling.
     */
    private int mMinimumVelocity = 0;
    private int mMaximumVelocity = 0;
    private VelocityTracker mVelocityTracker = null;
    /**
     * Whether onScrollBegin has been sent for the current scroll; computeScroll and the
     * slow-release path reset it when the scroll ends.
     */
    private boolean isBegin = false;
    /**
     * Select bar grabbed by the current touch, or null when the touch did not start on a bar.
     */
    ReaderSelectBar mCurrentBar;
    
    private final int STATE_NORMAL = 0;                                 //普通状态
    private final int STATE_SELECT = 2;                                 //选择状态
    int mState = STATE_NORMAL; 
    
    /**
     * Set when the long-press callback fires, so the ACTION_UP that ends that same press does not
     * immediately leave select mode.
     */
    boolean isLongPress;
    /**
     * Scroll offset seen at the previous computeScroll; comparing it with getScrollY() gives the
     * scroll direction for ad reports and onScroll.
     */
    private float mLastY;
    private int mBottomY;                       //当前浏览位置能看到的最下面高度
    /**
     * mTopY and mBottomY are the cached scroll range used by computeScrollRatio; both are
     * refreshed once the scroll reaches them.
     */
    private int mTopY;
    /**
     * True while a fling or page-turn animation runs; computeScroll treats the first finished
     * Scroller after it as the end of the scroll.
     */
    private boolean isFling = false;
    private Rect mRect;
    /**
     * Last positions at which an ad was reported while dragging up or down; they stop the same
     * position from being reported again.
     */
    private ReaderPos mTopADPos = new ReaderPos();
    private ReaderPos mBottomADPos = new ReaderPos();
    /**
     * Purchase-view chapter that claimed the current ACTION_DOWN; it then receives the move and up
     * events of that touch.
     */
    private ReaderCoreData mCurrentPVRCD = null;
    /**
     * Filled by showPurchaseView and emptied by hidePurchaseView; mPVShow mirrors whether it holds
     * anything.
     */
    private ArrayList<ReaderCoreData> mPVRCDList = new ArrayList<ReaderCoreData>();        //保存哪些ReaderCoreData显示PV
    private boolean mPVShow = false;
    
    public ReaderLinearView(Context context, ReaderController controller) {
        super(context);
        mController = controller;
        mHandler = new Handler();
        mScroller = new Scroller(context);
        mCanvas = new Canvas();
        mDrawCanvas = new Canvas();
        mBGPaint = new Paint();
        mRect = new Rect();
        // Slop and fling velocities are read scaled for the display density when a configuration
        // exists.
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        if(configuration != null) {
            mTouchSlop = configuration.getScaledTouchSlop();
            mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
            mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
            mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        } else {

            // Fallback to the unscaled static slop; the fling velocities stay 0.
            mTouchSlop = ViewConfiguration.getTouchSlop();
            mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
        }

        // The view fills its FrameLayout parent and is centred horizontally.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER_HORIZONTAL));
    }
    
    private void printLog(String tag, String msg) {
        mController.mReader.Log(tag, msg);
    }
    
    /**
     * Sets the anchor for all later layout: the line at pos is placed so its top edge lands on
     * mTopMargin with scroll 0, and every other line is later positioned relative to it by
     * findPosByY. Any shown purchase view is dropped first and collected again for the new place.
     * Does nothing when pos is null.
     */
    @Override
    public void  initPosition(ReaderPos pos) {
        if (pos != null) {
            if (mPVShow) {
                hidePurchaseView();
            }
            // Clears any pending page-change flag so computeScroll does not report a page change
            // for a jump.
            switchPage = false;
            ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
            ReaderParagraph rp = mController.getParagraphBreaked(rcd, pos.mParaId);
            ReaderLine rl = rp.getLineById(pos.mLineId);
            mTopMargin = mController.mVisualRect.top;
            mBottomMargin = mController.mVisualRect.bottom;

            // The baseline sits one ascent below the margin; with mAscent 30 and top 100 the
            // baseline is 130 and the line's top edge is 130 - 30 = 100.
            rl.mLineYPos = rl.mAscent + mTopMargin;
            preparePurchaseChapter(rcd);
            mLastY = mTopMargin;
            // With both cached ends at 0 and scroll at 0, computeScrollRatio's next call
            // recomputes both ends, since 0 >= mBottomY and 0 <= mTopY.
            mBottomY = 0;
            mTopY = 0;
            scrollTo(0,0);
            showPurchaseView();
            if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT <= 16) {
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

    }
    
    /**
     * Expects at least three bitmaps: frame, temporary frame and saved frame. Any failure, such as
     * a short or null array, leaves all three fields null, which turns off frame saving and colour
     * animation.
     */
    @Override
    public void createBitmap(Bitmap[] bitmaps) {
        try {
            mBitmap = bitmaps[0];
            mTmpBitmap = bitmaps[1];
            mDrawBitmap = bitmaps[2];
            mDrawCanvas.setBitmap(mDrawBitmap);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            mBitmap = null;
            mTmpBitmap = null;
            mDrawBitmap = null;
        }
    }

    /**
     * Finds the line at the visual bottom edge and scrolls so its top edge aligns with the visual
     * top, so a partly shown last line becomes the first line. Example: scroll 0, visual rect
     * 100..1800, line top at 1790 gives a scroll of 1790 - 100 = 1690. switchPage and isFling let
     * computeScroll send onScrollEnd and onNotifyChangePage when the animation ends.
     */
    @Override
    public void nextPage() {
        if (mState == STATE_SELECT) {
            exitSelectMode();
        }
        ReaderPos pos = findPosByYInternal(getCurrPos(), getScrollY() + mController.mVisualRect.bottom );
        if (pos == null) {
            return;
        }
        ReaderLine rl = mController.getLineByPos(pos);
        if(rl != null) {
            switchPage = true;
            smoothScrollBy(0 , (int)(rl.mLineYPos - rl.mAscent - (getScrollY() + mController.mVisualRect.top)) );
        	isFling = true;
        	hidePurchaseView();
        }
    }

    /**
     * Looks one visual height above the current top. Example: visual rect 100..1800 and scroll
     * 5000 searches y = 5000 - 1700 + 100 = 3400, and aligning that line to the top moves the view
     * about 1700 back. If the search cannot move from the current position, the reader is told it
     * is at the beginning before scrolling.
     */
    @Override
    public void prevPage() {
        if (mState == STATE_SELECT) {
            exitSelectMode();
        }
        ReaderPos pos = getCurrPos(); 
        ReaderPos temp = findPosByYInternal(getCurrPos(), getScrollY() - mController.mVisualRect.height() + mController.mVisualRect.top);
        if (temp == null) {
            return;
        }
        // findPosByY returns its start position when it cannot step back, for example at chapter 1
        // or when the previous chapter cannot be loaded.
        if (pos.equals(temp)) {
            mController.mReader.notifyAtTheBegin(pos.mChapterId);
        }
        ReaderLine rl = mController.getLineByPos(temp);
        if(rl != null) {
            switchPage = true;
            smoothScrollBy(0 ,(int)(rl.mLineYPos - rl.mAscent - getScrollY() - mController.mVisualRect.top) );
        	isFling = true;
        	hidePurchaseView();
        }
    }

    /**
     * Ends a running colour animation and redraws plain content; safe to call when none runs.
     */
    @Override
    public void stopAnimation() {
        if (mAnimation != null) {
            mAnimation.terminate();
            mAnimation = null;
            postInvalidate();
        }
    }

    /**
     * Line under the top margin, found from the controller's position. Falls back to mCurrPos when
     * the search fails; returns null only when mCurrPos is null.
     */
    @Override
    public ReaderPos getCurrPos() {
        ReaderPos pos = null;
        if (mController.mCurrPos == null) {
            return null;
        }
        pos = findPosByYInternal(mController.mCurrPos, getScrollY() + mTopMargin);
        if (pos == null) {
            pos = mController.mCurrPos;
        }
        return pos;
    }

    /**
     * Searches at the raw scroll offset, above the top margin, so the chapter of the header band
     * is returned. Returns 0 before any position exists.
     */
    @Override
    public int getTopChapterId() {
        if (mController.mCurrPos == null) {
            return 0;
        }
        ReaderPos pos = findPosByYInternal(mController.mCurrPos, getScrollY());
        return pos == null ? getCurrPos().mChapterId : pos.mChapterId;
    }
    
    /**
     * Chapter at the bottom of the view, never lower than the current chapter; a lower result is
     * logged and replaced by the current chapter id.
     */
    @Override
    public int getBottomChapterId() {
        if (mController.mCurrPos == null) {
            return 0;
        }
        ReaderPos pos = findPosByYInternal(mController.mCurrPos, getScrollY() + mController.mHeight);
        int curId = getCurrPos().mChapterId;
        if (pos != null && pos.mChapterId < curId) {
            printLog("Reader", "getBottomChapterId bottom:" + pos.mChapterId + ", curId:" + curId); 
        }
        return pos != null && pos.mChapterId >= curId?pos.mChapterId :curId;
    }

    public void  preparePurchaseChapter(ReaderCoreData rcd) {
        if (rcd != null && rcd.isSpecialChapter()) {
            int maxHeight = Math.max(0 , mController.mHeight - mController.mReader.DP2Pixel(400));
            ReaderPos sindex = new ReaderPos(0, 1, 0);
            ReaderParagraph rp = mController.getParagraphBreaked(rcd, sindex.mParaId);
            ReaderLine rl = rp.getLineById(sindex.mLineId);
            float height = 0;
            if (rl == null) {
                return ;
            }
            float lineHeight = rl.mAscent + rl.mDescent;
            // 在高度限制内的行设为可见
            while (height + lineHeight < maxHeight) {
                rl.mVisible = true;
                rl.mPageYPos = rl.mAscent + height;
                height += lineHeight + rl.mGapAfterLine;
                sindex.mLineId ++;
                // After the last line of a paragraph, the walk moves to the next paragraph, or
                // stops when that one is the last.
                if (sindex.mLineId == rp.getLineCount()) {
                    sindex.mParaId ++;
                    if (!rcd.isLastParagraph(sindex.mParaId)){
                        rp = mController.getParagraphBreaked(rcd, sindex.mParaId);
                        sindex.mLineId = 0;
                    }else {
                        break;
                    }
                }
                rl = rp.getLineById(sindex.mLineId);
                lineHeight =  rl.mAscent + rl.mDescent;
            }
            // Starting at the first line that did not fit, every line of each paragraph is hidden
            // until the loop's end test holds.
            while (!rcd.isLastParagraph(sindex.mParaId) && !rcd.isLastParagraph(sindex.mParaId + 1)) {
                rp = mController.getParagraphBreaked(rcd, sindex.mParaId);
                for (int i = sindex.mLineId; i < rp.getLineCount();i++ ) {
                    rp.getLineById(i).mVisible = false;
                }
                sindex.mParaId ++;
                sindex.mLineId = 0;
            }
        }
    }
    private ReaderPos findPosByYInternal(ReaderPos pos , int y) {
        return findPosByY(pos, y, true);
    }    
    
    /**
     * Finds the visible line whose band [top edge, bottom edge) contains content y, starting from
     * pos, whose line must already have mLineYPos. It steps one line at a time up or down across
     * paragraphs and chapters and writes each visited line's mLineYPos next to its neighbour, so
     * calling it lays out everything between pos and y. When content runs out it returns the last
     * position reached: chapter 1's start, the last chapter's end, or a chapter, paragraph or line
     * that is missing.
     */
    @Override
    public ReaderPos findPosByY(ReaderPos pos, int y, boolean estimate) {
        // Works on a new ReaderPos built from pos, which is what gets stepped and returned.
        ReaderPos rpos = new ReaderPos(pos);
        ReaderCoreData rcd = mController.getChapterData(rpos.mChapterId);
        if (rcd == null) {
            return null;
        }
        ReaderParagraph rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
        if (rp == null) {
            return null;
        }
        // Special paragraphs are prepared, then fetched again, before a line is looked up in them.
        if (rp.getSpecialType() != ReaderParagraph.SPECIAL_NONE) {
            rp.prepareSpecialContent();
            rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
        }
        
        ReaderLine rl = rp.getLineById(rpos.mLineId);
        if (rl == null) {
            return null;
        }
        
        // Special lines in special chapters get a fixed 120 dp gap after them; the gap is set
        // again each time such a line is visited, so its band matches drawInternal.
        if(rcd.isSpecialChapter() && rl.isSpecialLine()){
            rl.mGapAfterLine = mController.mReader.DP2Pixel(120);
        }
        
        // Band of the start line. Example: baseline 500, ascent 30, descent 10, gap 8, no special
        // gap gives top 470 and bottom 518; y = 470 is inside, y = 518 already belongs to the next
        // line.
        float edgeTopY = rl.mLineYPos - rl.mAscent - (rl.mParagraph == null ? 0 : mController.getSpecialGap(rl.mParagraph.getSpecialType()));
        float edgeBottomY = rl.mLineYPos + rl.mDescent + rl.mGapAfterLine;
        edgeBottomY += rcd.isEndOfContent(rpos) ? mController.mReader.DP2Pixel(CHAPTER_GAP) : 0;

        out:
        while(true){
            // Moving up: fetch the previous line, possibly from the previous chapter, and place it
            // directly above the current top edge.
            if (y < edgeTopY) {
                //返回上一页
                if (rcd.isStartOfContent(rpos)) {
                    // Chapter 1 is treated as the start of the book, so the search stops there.
                    if (rpos.mChapterId == 1) {
                        return rpos;
                    }
                    rcd = mController.getChapterDataWithLoading(rpos.mChapterId - 1);
                    //预下载上一页
                    if (rcd == null) {
                        return rpos;
                    }
                    preparePurchaseChapter(rcd);
                    rpos.mChapterId--;
                    // Index -1 is passed and the real index is read back through getParagraphIdx;
                    // the walk continues from that paragraph's last line.
                    rp = mController.getParagraphBreaked(rcd, -1);
                    rpos.mParaId = rcd.getParagraphIdx(rp);
                    if (rp != null && rp.getSpecialType() != ReaderParagraph.SPECIAL_NONE) {
                        rp.prepareSpecialContent();
                        rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
                    }
                    rpos.mLineId = rp.getLineCount() - 1;
                    rl = rp.getLineById(rpos.mLineId);
                } else {
                    rpos.mLineId--;
                    if (rpos.mLineId < 0) {
                        rpos.mParaId--;

                        rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
                        if (rp != null && rp.getSpecialType() != ReaderParagraph.SPECIAL_NONE) {
                            rp.prepareSpecialContent();
                            rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
                        }
                        rpos.mLineId = rp.getLineCount() - 1;

                        rl = rp.getLineById(rpos.mLineId);
                    }else {
                        rl = rp.getLineById(rpos.mLineId);
                    }
                    // A hidden line gets no y and the edges stay unchanged, so the next pass steps
                    // past it from the same band.
                    if (!rl.mVisible) { // 隐藏行不处理
                        continue out;
                    }
                }
                
                if(rcd.isSpecialChapter() && rl.isSpecialLine()){
                    rl.mGapAfterLine = mController.mReader.DP2Pixel(120);
                }
                
                // The new line's bottom, including gap and any chapter gap, touches the old top
                // edge. Example: old top 470, descent 10, gap 8 gives baseline 452 and a new top
                // of 452 - 30 = 422.
                rl.mLineYPos = edgeTopY - rl.mDescent - rl.mGapAfterLine;
                rl.mLineYPos -= rcd.isEndOfContent(rpos) ? mController.mReader.DP2Pixel(CHAPTER_GAP) : 0;
                edgeBottomY = edgeTopY;
                
                edgeTopY = rl.mLineYPos - rl.mAscent - (rl.mParagraph == null ? 0 : mController.getSpecialGap(rl.mParagraph.getSpecialType()));
            }
            else if (y >= edgeBottomY) {
                // Moving down: fetch the next line, possibly from the next chapter, and place it
                // directly below the current bottom edge.
                if (rcd.isEndOfContent(rpos)) {
                    if (rpos.mChapterId == mController.getChapterNum() - 1) {
                        return rpos;
                    }
                    rcd = mController.getChapterDataWithLoading(rpos.mChapterId + 1);
                    //预下载下一页
                    if (rcd == null) {
                        return rpos;
                    }
                    preparePurchaseChapter(rcd);
                    rpos.mChapterId++;
                    rpos.mParaId = 0;
                    rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
                    if (rp != null && rp.getSpecialType() != ReaderParagraph.SPECIAL_NONE) {
                        rp.prepareSpecialContent();
                        rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
                    }
                    rpos.mLineId = 0;
                    rl = rp.getLineById(rpos.mLineId);
                } else {
                    rpos.mLineId++;
                    if (rpos.mLineId >= rp.getLineCount()) {
                        rpos.mParaId++;
                        rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
                        if (rp == null) {
                            // No paragraph after this one, so the current position is the furthest
                            // reachable.
                            return rpos;
                        }
                        if (rp != null && rp.getSpecialType() != ReaderParagraph.SPECIAL_NONE) {
                            rp.prepareSpecialContent();
                            rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
                        }
                        rpos.mLineId = 0;
                        rl = rp.getLineById(rpos.mLineId);
                    }else {
                        rl = rp.getLineById(rpos.mLineId);
                    }
                    if (rl == null) {
                        return rpos;
                    }
                    if (!rl.mVisible) { // 隐藏行不处理
                        continue out;
                    }
                }
                
                if(rcd.isSpecialChapter() && rl.isSpecialLine()){
                    rl.mGapAfterLine = mController.mReader.DP2Pixel(120);
                }

                // The new top edge is the old bottom edge. Example: old bottom 518, ascent 30, no
                // special gap gives baseline 548 and bottom 548 + 10 + 8 = 566.
                rl.mLineYPos = edgeBottomY + rl.mAscent; 
                rl.mLineYPos += (rl.mParagraph == null ? 0 : mController.getSpecialGap(rl.mParagraph.getSpecialType())); //special gap
                edgeTopY = edgeBottomY;
                edgeBottomY = rl.mLineYPos + rl.mDescent + rl.mGapAfterLine;
                edgeBottomY += rcd.isEndOfContent(rpos) ? mController.mReader.DP2Pixel(CHAPTER_GAP) : 0;
            } else {
                // Here edgeTopY <= y < edgeBottomY, so rpos is the line holding y.
                break;
            }
        }
        // With estimate false, a position in a paragraph for which isQuanParagraph holds moves to
        // the last line of the paragraph before it.
        if (!estimate) {
            //非精确找点时全权段落的处理
            if (rp.isQuanParagraph()) {
                rpos.mLineId --;
                rpos.mParaId --;
                rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
                rpos.mLineId = rp.getLineCount() - 1;
            }
        }
        return rpos;
    }
    
    /**
     * The tracker is created lazily on ACTION_DOWN or the first drag move and released by
     * delVelocityTracker on up or cancel.
     */
    private void initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private void delVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
    
    /**
     * Set once a second pointer appears; it blocks long press and tap handling until an up event
     * with one pointer or a cancel.
     */
    boolean multiTouch = false;
    /**
     * Posted on ACTION_DOWN in normal state and removed when a drag starts, a second finger lands,
     * or the finger lifts. When it fires it stops any scroll and enters select mode at the last
     * touch point.
     */
    Runnable mLongPressed = new Runnable() {
        public void run() {
            if (!multiTouch) { //屏蔽多点触摸
                isDragging = false;
                mScroller.abortAnimation();
                mScroller.forceFinished(true);    //reset mode
                isLongPress = true;
                enterSelectMode();
            }
        }
    };
    
    
    /**
     * True while mAutoScroll keeps reposting itself; it guards against posting a second copy.
     */
    boolean mIsAutoScroll = false;
    /**
     * While a select bar is dragged above or below the visual rect, it repeats every 16 ms,
     * scrolling toward the finger and moving the bar's cursor to the line at that visual edge. It
     * stops itself when the finger is back inside.
     */
    Runnable mAutoScroll = new Runnable() {
        public void run() {
            mIsAutoScroll = true;
            if (mLastMotionY < mController.mVisualRect.top) {
                // Speed grows with distance past the edge: 400 px above gives (int)(-320) / 64 =
                // -5, clamped to -8; 1000 px gives -12.
                int offset = (int)( (mLastMotionY - mController.mVisualRect.top) * 0.8f) / 64;
                smoothScrollBy(0, offset > -8 ? -8: offset);
                if (mCurrentBar != null) {
                    ReaderSelectPos rsp = mController.findSelectPos(mLastMotionX, mController.mVisualRect.top + ReaderSelectBar.selectYOffset + getScrollY(), true);
                    if (rsp != null) {
                        mCurrentBar.setCursorPos(rsp);
                    }
                }
                postInvalidate();
                mHandler.postDelayed(this, 16);
            }else if (mLastMotionY > mController.mVisualRect.bottom) {
                // Same rule downward, with at least 8 px per tick: 1000 px below gives 800 / 64 =
                // 12.
                int offset = (int)( (mLastMotionY - mController.mVisualRect.bottom) * 0.8f) / 64;
                smoothScrollBy(0, offset < 8 ? 8: offset);
                if (mCurrentBar != null) {
                    ReaderSelectPos rsp = mController.findSelectPos(mLastMotionX, mController.mVisualRect.bottom + ReaderSelectBar.selectYOffset + getScrollY(), true);
                    if (rsp != null) {
                        mCurrentBar.setCursorPos(rsp);
                    }
                }
                postInvalidate();
                mHandler.postDelayed(this, 16);
            }else {
                mIsAutoScroll = false;
            }
        }
    };
    
    /**
     * Set by nextPage and prevPage; computeScroll sends onNotifyChangePage once when that scroll
     * finishes and clears it.
     */
    private boolean switchPage = false;
    /**
     * Dispatches each touch by action. Down prepares a drag, long press, bar grab or purchase-view
     * touch. Move drags the content or a select bar. Up ends in a fling, a tap, or selection
     * cleanup. Cancel undoes pending state. Every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // A second pointer cancels a pending long press and selection auto-scroll.
        if (event.getPointerCount() > 1) {
            multiTouch = true;
            mHandler.removeCallbacks(mAutoScroll);
            mHandler.removeCallbacks(mLongPressed);
        }
        ViewParent parent=getParent();
        // In select mode the parent may not intercept, so dragging a bar is not taken over by an
        // enclosing scroller.
        if(mState == STATE_SELECT && parent != null){
            parent.requestDisallowInterceptTouchEvent(true);
        }
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionY = (int) event.getY();
            mLastMotionX = (int) event.getX();
            initVelocityTrackerIfNotExists();
            mVelocityTracker.addMovement(event);
            isInTouch = true;
            isDragging = false;
            if (mState == STATE_SELECT) {
                hideSelectMenu();
                // Bar hit tests use content coordinates, so the scroll offset is added to the
                // touch y.
                if (mController.mSelectBar1.isInBarRect(mLastMotionX, mLastMotionY + getScrollY())) {
                    printLog("Reader", "current=selectbar1");
                    mCurrentBar = mController.mSelectBar1;
                } else if (mController.mSelectBar2.isInBarRect(mLastMotionX, mLastMotionY + getScrollY())) {
                    printLog("Reader", "current=selectbar2");
                    mCurrentBar = mController.mSelectBar2;
                } else {
                    printLog("Reader", "current=null");
                    mCurrentBar = null;
                }
            } 
            
            // Touching stops a running fling or animated scroll where it is.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
                mScroller.forceFinished(true);
            }
            
            // 开启长按选择
            if (mState == STATE_NORMAL && !multiTouch && (!mController.mReader.isToolBarShow())) {
                mHandler.postDelayed(mLongPressed, mLongPressTimeout);
            }
            // The first purchase view whose touchHandle accepts the down event receives the rest
            // of this touch.
            if (mPVShow && !mController.mReader.isToolBarShow()){
                for (ReaderCoreData rcd : mPVRCDList) {
                    if (rcd.touchHandle((int)event.getX() + getScrollX(), (int)event.getY() + getScrollY(), event.getAction() & MotionEvent.ACTION_MASK)) {
                        mCurrentPVRCD = rcd;
                        break;
                    }
                }
                postInvalidate();
            }
            break;
        case MotionEvent.ACTION_MOVE: {
            int y = (int) event.getY();
            final int x = (int) event.getX();
            final int deltaY = mLastMotionY - y;
            final int deltaX = mLastMotionX - x;
            // A captured purchase view takes every move and skips dragging and selection.
            if (mCurrentPVRCD != null && !mController.mReader.isToolBarShow()) {
                mCurrentPVRCD.touchHandle((int)event.getX() + getScrollX(), (int)event.getY() + getScrollY(), event.getAction() & MotionEvent.ACTION_MASK);
                postInvalidate();
                break;
            }
            // A drag starts once movement reaches the touch slop in normal state, or in select
            // mode when no bar was grabbed; the long press is cancelled and purchase views are
            // hidden.
            if ((!isDragging && (mState == STATE_NORMAL || (mState == STATE_SELECT && mCurrentBar == null)) && 
                    (Math.abs(deltaY) >= mTouchSlop || Math.abs(deltaX) > mTouchSlop))) {
                isDragging = true;
                mHandler.removeCallbacks(mLongPressed);
                mScroller.abortAnimation();
                mScroller.forceFinished(true);
                isFling = false;
                hidePurchaseView();
            }
            if (isDragging) {
                // Before the controller reports openComplete, drags are ignored.
                if (!mController.openComplete) {
                    break;
                }
                initVelocityTrackerIfNotExists();
                mVelocityTracker.addMovement(event);
                // The last point is updated only while dragging, so before that the slop is
                // measured from the down point and afterwards each delta is per event.
                mLastMotionY = y;
                mLastMotionX = x;
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                // Move events arrive within 250 ms of each other, so after the first one
                // smoothScrollBy usually scrolls at once.
                smoothScrollBy(0, deltaY);
            } 
            // Dragging a select bar: start or stop edge auto-scroll, then move the bar to the
            // character under the finger.
            if (mState == STATE_SELECT && mCurrentBar != null){
                mLastMotionY = y;
                mLastMotionX = x;
                if (y < mController.mVisualRect.top || y > mController.mVisualRect.bottom) {
                    if (!mIsAutoScroll) {
                        mHandler.post(mAutoScroll);
                    }
                } else {
                    if (mIsAutoScroll) {
                        mIsAutoScroll = false;
                        mHandler.removeCallbacks(mAutoScroll);
                    }
                }
                // y is clamped to the visual rect so the cursor stays on a visible line while
                // auto-scroll moves the content.
                y = Math.max(Math.min(y, mController.mVisualRect.bottom), mController.mVisualRect.top);
                ReaderSelectPos rsp = mController.findSelectPos(x, y + ReaderSelectBar.selectYOffset + getScrollY(), false);
                if (rsp != null) {
                    ReaderCoreData rcd = mController.getChapterData(rsp.mChapterId);
                    // Selection does not extend into special chapters; auto-scroll stops there.
                    if (rcd.isSpecialChapter()) {
                        mIsAutoScroll = false;
                        mHandler.removeCallbacks(mAutoScroll);
                        break;
                    }
                    // If both bars would land on the same character the move is undone; if bar 2
                    // moves before bar 1 the two are swapped, so bar 1 always marks the start.
                    ReaderSelectPos last = new ReaderSelectPos();
                    last.set(mCurrentBar.mPos);
                    mCurrentBar.setCursorPos(rsp);
                    if (mController.mSelectBar1.mPos.equals(mController.mSelectBar2.mPos)) {
                        mCurrentBar.setCursorPos(last);
                    } else {
                        if (mController.mSelectBar2.mPos.lessThan(mController.mSelectBar1.mPos)) {
                            ReaderSelectBar rsbar = mController.mSelectBar1;
                            mController.mSelectBar1 = mController.mSelectBar2;
                            mController.mSelectBar2 = rsbar;
                        }
                    }
                    mController.checkSelectBarPos();
                    postInvalidate();
                }
            } 
        }
            break;
        case MotionEvent.ACTION_UP:
            if (mCurrentPVRCD != null && !mController.mReader.isToolBarShow()) {
                mCurrentPVRCD.touchHandle((int)event.getX() + getScrollX(), (int)event.getY() + getScrollY(), event.getAction() & MotionEvent.ACTION_MASK);
                mCurrentPVRCD = null;
                postInvalidate();
                break;
            }
            if (isDragging) {
                if (!mController.openComplete) {
                    break;
                }
                // Velocity in pixels per second, capped at the maximum fling velocity.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                int initialVelocity = 0;
                try{
                    initialVelocity = (int) mVelocityTracker.getYVelocity();
                } catch (Throwable e) {
                    
                }
                if (Math.abs(initialVelocity) > mMinimumVelocity) {
                    // The sign is flipped: a finger moving down has positive velocity, and the
                    // scroll offset must then decrease.
                    fling(-initialVelocity);
                } else {
                    // A slow release ends the scroll here, since no fling will reach
                    // computeScroll's end handling.
                    isBegin = false;
                    showPurchaseView();
                    mController.mReader.onScrollEnd(computeScrollRatio());
                }
                isDragging = false;
            } else if (! multiTouch && mState != STATE_SELECT) {
                mHandler.removeCallbacks(mLongPressed);
                ReaderSelectPos rsp = mController.findSelectPos(mLastMotionX, mLastMotionY + getScrollY(), true);
                if (rsp != null) {
                    ReaderLine rl = mController.getLineByPos(rsp);
                    if (rl != null && rl.mParagraph.getSpecialType() == ReaderParagraph.SPECIAL_COMMENT) {
                        ReaderCoreData rcd = mController.getChapterData(rsp.mChapterId);
                        IReaderCommentView readComment = rcd.mCommentView;
                        // Coordinates local to the line: x from the first character's x, y from
                        // the line top. Baseline 548 and ascent 30 with a content touch at 530
                        // gives 530 - 548 + 30 = 12.
                        int x = (int)( event.getX() - rl.mLineXPos[0]);
                        float  row = (event.getY() + getScrollY() - rl.mLineYPos);
                        x = readComment.touchHandle(x , (int)(row + rl.mAscent), event.getAction());
                        onSingleTap(mLastMotionX, mLastMotionY, x, rcd.mADURL, rcd.mADDownload);
                    }else{
                        onSingleTap(mLastMotionX, mLastMotionY, 0, "", false);
                    }
                }else{
                    onSingleTap(mLastMotionX, mLastMotionY, 0, "", false);
                }
            } else if (mState == STATE_SELECT && mCurrentBar == null)  { 
                if (!isLongPress) {
                    exitSelectMode();
                }
            } else if (mState == STATE_SELECT && mCurrentBar != null) {
                if (mIsAutoScroll) {
                    mIsAutoScroll = false;
                    mHandler.removeCallbacks(mAutoScroll);
                }
            }
            // Common cleanup after every up: the bar is released and the select menu and purchase
            // views may show again now that the touch is over.
            mCurrentBar = null;
            isInTouch = false;
            showSelectMenu();
            showPurchaseView();
            mCurrentBar = null;
            isLongPress = false;
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
            // multiTouch is cleared when this up event carries one pointer.
            if (event.getPointerCount() == 1) {
                multiTouch = false;
            }
            delVelocityTracker();
            break;
        // Cancel applies the same selection cleanup as up but never flings or taps.
        case MotionEvent.ACTION_CANCEL: 
            if (mState == STATE_SELECT && mCurrentBar == null) { 
                if (!isLongPress) {
                    exitSelectMode();
                }
            } else if (mState == STATE_SELECT && mCurrentBar != null) {
                if (mIsAutoScroll) {
                    mIsAutoScroll = false;
                    mHandler.removeCallbacks(mAutoScroll);
                }
            }
            mCurrentPVRCD = null;
            multiTouch = false;
            mHandler.removeCallbacks(mLongPressed);
            delVelocityTracker();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            printLog("Reader","ACTION_POINTER_DOWN");
            break;
        }
        return true;
    }
    
    /**
     * Codes 4 and 6 from the comment view, with the toolbar hidden, are reported as a special
     * click with the chapter's ad URL and download flag; any other code, or a shown toolbar,
     * becomes a plain tap.
     */
    private void onSingleTap(int x, int y, int c, String url, boolean download){
        if(c != 6 && c != 4 || mController.mReader.isToolBarShow()){
            mController.mReader.onSingleTap(x , y);
        }else{
            mController.mReader.notifySpecialClicked(c, url, download);
        }
    }
    
    /**
     * The Scroller gets unbounded vertical limits, so content ends are enforced by computeScroll
     * clamping, not here.
     */
    public void fling(int velocityY) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        isFling = true;
        mScroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        invalidate();       
    }

   /**
    * Animates over 250 ms when the last call was more than 250 ms ago; otherwise aborts any
    * animation and jumps at once. Drag moves and 16 ms auto-scroll ticks therefore scroll directly
    * instead of piling up animations.
    */
   final public void smoothScrollBy(int dx, int dy) {
        if (AnimationUtils.currentAnimationTimeMillis() - mLastScroll > ANIMATED_SCROLL_GAP) {
            mScroller.startScroll(getScrollX(), getScrollY(), dx, dy, ANIMATED_SCROLL_GAP);
        } else {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
                mScroller.forceFinished(true);
            }
            scrollBy(dx, dy);
        }
        mLastScroll = AnimationUtils.currentAnimationTimeMillis();
        invalidate();
    }

    /**
     * Draws visible lines from pos downward until a line's top edge passes limitY. After the first
     * line, y comes from a running sum built with the same edge formula as findPosByY. Hidden
     * lines add no height. Crossing a chapter end loads the next chapter. Drawing stops when a
     * chapter or paragraph is missing.
     */
    public void drawInternal(Canvas canvas, ReaderPos pos, float limitY) {
        ReaderPos rpos = new ReaderPos(pos);
        ReaderCoreData rcd = mController.getChapterData(rpos.mChapterId);
        ReaderParagraph rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
        if (rp == null) {
            return;
        }

        ReaderLine rl = rp.getLineById(rpos.mLineId);
        if (rl == null) {
            return ;
        }
        
        // Top edge of the first line, from its stored baseline.
        float lineY = rl.mLineYPos - rl.mAscent - (rl.mParagraph == null ? 0 : mController.getSpecialGap(rl.mParagraph.getSpecialType()));
        
        while (lineY <= limitY){
            if (rl.mVisible) {
                
                float drawY = lineY + rl.mAscent + (rl.mParagraph == null ? 0 : mController.getSpecialGap(rl.mParagraph.getSpecialType())); // special gap
               
                // A special line draws the chapter's purchase view from its drawing cache at the
                // line top and records that spot through setPVLayoutPosition for touch handling.
                if (!rl.isSpecialLine()) {
                    mController.drawLine(canvas, rpos, rp, rl, drawY , mState == STATE_SELECT);

                } else  {
                    rcd.mPurchaseView.updateViewState(rcd.mPrice);
                    if(rcd.mPurchaseView.getDrawingCache() != null){
                        canvas.drawBitmap(rcd.mPurchaseView.getDrawingCache(), 0, drawY - rl.mAscent, null);
                    }
                    rcd.setPVLayoutPosition(0, (int)(drawY - rl.mAscent));
                }
                // Next top edge: baseline plus descent and gap, plus the chapter gap after a
                // chapter's last line.
                lineY = drawY + rl.mDescent + rl.mGapAfterLine;
                lineY += rcd.isEndOfContent(rpos) ? mController.mReader.DP2Pixel(CHAPTER_GAP) : 0;
            }
            
            if (rcd.isEndOfContent(rpos)) {
                ++rpos.mChapterId;
                rcd = mController.getChapterDataWithLoading(rpos.mChapterId);
                if (rcd == null) {
                    break;
                }
                rpos.mParaId = 0;
                rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
                rpos.mLineId = 0;
                rl = rp.getLineById(rpos.mLineId);
            } else {
                ++rpos.mLineId;
                if (rpos.mLineId >= rp.getLineCount()) {
                    ++rpos.mParaId;
                    rp = mController.getParagraphBreaked(rcd, rpos.mParaId);
                    if (rp == null) {
                        break;
                    }
                    rpos.mLineId = 0;
                    rl = rp.getLineById(rpos.mLineId);
                } else {
                    rl = rp.getLineById(rpos.mLineId);
                }
            }
            
        }
    }
    boolean isInTouch = false;          //检查是否除了滑块在touch，这时要隐藏选择菜单
    /**
     * Runs each frame. It advances the Scroller and, when a fling or page turn finishes, reports
     * the end once. It then moves mCurrPos to the line at the top edge and clamps the scroll at
     * the ends of loaded content. In novel mode it reports ads. It frees layout after a finished
     * scroll, reports chapter changes, and sends scroll progress.
     */
    @Override
    public void computeScroll() {
        if (!mController.openComplete) {
            return;
        }
        boolean flingFinished = false;
        boolean scrollFinished = false;
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (isFling) {
            isFling = false;
            flingFinished = true;
            isBegin = false;
            scrollFinished = true;
            showSelectMenu();
            showPurchaseView();
            mController.mReader.onScrollEnd(computeScrollRatio());
            if (switchPage) {
                switchPage = false;
                mController.mReader.onNotifyChangePage(0, 0, 0);
            }  
        }
        int scrollY = getScrollY();
        // mCurrPos becomes the line at the view's top edge, which is where onDraw starts drawing.
        ReaderPos pos = findPosByYInternal(mController.mCurrPos , scrollY);
        if (pos == null) {
            return ;
        }
        mController.mCurrPos.set(pos);
        ReaderPos bottomPos = findPosByYInternal(mController.mCurrPos, scrollY + mController.mVisualRect.bottom );

        ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
        // 章节开头时允许的最小滚动位置
        int minScrollY = Integer.MIN_VALUE;
        // findPosByY stops at a chapter start only at chapter 1 or when the previous chapter
        // cannot be loaded. The limit then keeps that first line at the top margin.
        if (rcd.isStartOfContent(pos)) {
            ReaderLine rl = mController.getLineByPos(pos);
            if (rl == null) {
                return ;
            }
            minScrollY = (int)(rl.mLineYPos - rl.mAscent);
            minScrollY = minScrollY - mTopMargin;
            if (scrollY < minScrollY) {
                if (pos.mChapterId == 1) {
                    mController.mReader.notifyAtTheBegin(pos.mChapterId);
                }
                scrollTo(0, minScrollY);
                mScroller.abortAnimation();
            }
        }   
        rcd = mController.getChapterData(bottomPos.mChapterId);
        // Bottom limit: end of the last reachable line, with gap and chapter gap, minus the visual
        // bottom, never below the top limit. Example: baseline 9000, descent 10, gap 8, chapter
        // gap 240 and visual bottom 1800 gives 7458.
        if (rcd.isEndOfContent(bottomPos)) {
            ReaderLine rl = mController.getLineByPos(bottomPos);
            if (rl == null) {
                return ;
            }
            float bottomY = rl.mLineYPos + rl.mDescent;
            int maxScrollY = (int)(bottomY + rl.mGapAfterLine);
            maxScrollY = Math.max(minScrollY, (maxScrollY 
                    + (mController.getChapterData(bottomPos.mChapterId).isEndOfContent(bottomPos) ? mController.mReader.DP2Pixel(CHAPTER_GAP) : 0)
                    - mController.mVisualRect.bottom));
            if (scrollY > maxScrollY) {
                if (bottomPos.mChapterId == mController.getChapterNum() - 1) {
                    mController.mReader.notifyAtTheEnd(bottomPos.mChapterId);
                }
                ReaderPos edgePos = findPosByYInternal(mController.mCurrPos, maxScrollY);
                rl = mController.getLineByPos(edgePos);
                if (rl == null) {
                    return;
                }
                // The final offset is pushed down to the top of the line found at the limit, so
                // the top line starts cleanly.
                int newScrollY = (int) Math.max(maxScrollY, rl.mLineYPos - rl.mAscent - mTopMargin);
                scrollTo(0, newScrollY);
                mScroller.abortAnimation();
                pos = findPosByYInternal(edgePos, newScrollY);
                if (pos != null) {
                    mController.mCurrPos.set(pos);
                }
                mScroller.forceFinished(true);
            }
        }          
        
        // After a fling in novel mode, reports the ad paragraph (mSpecialParaIdx[SPECIAL_AD]) of every
        // chapter passed between top and bottom. Ads already reported through mTopADPos or
        // mBottomADPos are skipped.
        if (flingFinished &&  mController.mNovelMode) {
            ReaderPos gpos = new ReaderPos();
            int end = pos.mChapterId;
            for (end = pos.mChapterId; end < bottomPos.mChapterId; end++) {
                rcd = mController.getChapterData(end);
                if (rcd != null) {
                    rcd.getParagraphById(-1);
                    int dp = rcd.mSpecialParaIdx[ReaderParagraph.SPECIAL_AD];
                    gpos.set(end, dp, 0);
                    if (dp != -1 ) {
                        if (!mTopADPos.equals(gpos) && !mBottomADPos.equals(gpos)) {
                            mController.mReader.notifyShowAD(rcd.mADExposeUrl);
                            printLog("ReaderAD", "For:" + rcd.mADContent + ", id:" + rcd.mADExposeUrl);
                        }
                    }
                }
            }
            // For the bottom chapter, the ad counts only when bottomPos's paragraph is at or past
            // the index of the paragraph returned for -1.
            if (end == bottomPos.mChapterId) {
                rcd = mController.getChapterData(end);
                if (rcd != null) {
                    ReaderParagraph rp = rcd.getParagraphById(-1);
                    int dp = rcd.mSpecialParaIdx[ReaderParagraph.SPECIAL_AD];
                    gpos.set(end, dp, 0);
                    if (dp != -1 && bottomPos.mParaId >= rcd.getParagraphIdx(rp)) {
                        if (!mTopADPos.equals(gpos) && !mBottomADPos.equals(gpos)) {
                            mController.mReader.notifyShowAD(rcd.mADExposeUrl);
                            printLog("ReaderAD", "if:" + rcd.mADContent + ", id:" + rcd.mADExposeUrl);
                        }
                    }
                }
            }
        }
        // While dragging, a comment paragraph in an ad-enabled chapter is reported when it appears
        // at the bottom while scrolling down, or at the top while scrolling up. Each stored
        // position prevents reporting it again.
        if (!isFling && !flingFinished && mController.mNovelMode) {
            if (mLastY < getScrollY()) {
                rcd = mController.getChapterData(bottomPos.mChapterId);
                ReaderParagraph rp = rcd.getParagraphById(bottomPos.mParaId);
                if (rcd.mADEnable && rp.getSpecialType() == ReaderParagraph.SPECIAL_COMMENT && !mBottomADPos.equals(bottomPos)) {
                    mBottomADPos.set(bottomPos);
                    mController.mReader.notifyShowAD(rcd.mADExposeUrl);
                    printLog("ReaderAD", "U:" + rcd.mADContent + ", id:" + rcd.mADExposeUrl);
                }
            } else if (mLastY > getScrollY()) {
                rcd = mController.getChapterData(pos.mChapterId);
                ReaderParagraph rp = rcd.getParagraphById(pos.mParaId);
                if (rcd.mADEnable && rp.getSpecialType() == ReaderParagraph.SPECIAL_COMMENT && !mTopADPos.equals(pos)) {
                    mTopADPos.set(pos);
                    mController.mReader.notifyShowAD(rcd.mADExposeUrl);
                    printLog("ReaderAD", "B:" + rcd.mADContent + ", id:" + rcd.mADExposeUrl);
                }
            }
        }
        
        // Layout memory is freed only when a scroll has just finished, not on every frame.
        if (scrollFinished) {
            recycleMemory(mController.mCurrPos, bottomPos);
            mController.recycleChapter();
        }
        boolean changed = mController.mReader.notifyChapterChange(getCurrPos().mChapterId);
        // On a chapter change, both neighbouring chapters are queued on the controller's service.
        if(changed){
            mController.mService.addTask(getCurrPos().mChapterId - 1, 0, 0);
            mController.mService.addTask(getCurrPos().mChapterId + 1, 0, 0);
        }
        // onScrollBegin goes out once per scroll; onScroll follows each frame that moved during a
        // drag or fling.
        if (getScrollY() != mLastY && (isFling || isDragging)) {
            if (!isBegin) {
                isBegin = true;
                mController.mReader.onScrollBegin(computeScrollRatio());
            }
            mController.mReader.onScroll(computeScrollRatio());
        }
        mLastY = getScrollY();
        super.computeScroll();
    }
    
    /**
     * Outside novel mode, when the screen shows a single chapter, clears the line layout of every
     * paragraph outside the visible range, widened in selection mode to the selected paragraphs.
     */
    private void recycleMemory(ReaderPos topPos, ReaderPos bottomPos) {
        if (!mController.mReader.NovelMode && topPos.mChapterId == bottomPos.mChapterId) {
            int start = topPos.mParaId;
            int end = bottomPos.mParaId;
            if (mState == STATE_SELECT) {
                // Cleared bars hold -1, which counts as paragraph 0 here.
                int selectStart = mController.mSelectBar1.mPos.mParaId < 0 ? 0 : mController.mSelectBar1.mPos.mParaId;
                int selectEnd = mController.mSelectBar2.mPos.mParaId < 0 ? 0 : mController.mSelectBar2.mPos.mParaId;
                start = Math.min(start, selectStart);
                end = Math.max(end, selectEnd);
            }
            ReaderCoreData rcd = mController.getChapterData(topPos.mChapterId);
            int max = rcd.getCurrentParagraphCount();
            for (int i = 0 ; i < max; i++) {
                if (i < start || i > end) {
                    ReaderParagraph rp = rcd.getParagraphById(i);
                    rp.clearLineInfo();
                }
            }
        }
    }
    
    /**
     * In novel mode only, draws a header band with the chapter title over 0..mTopMargin and, when
     * accessories are enabled, a footer with battery and time over mBottomMargin..mHeight. The
     * canvas is shifted by the scroll offset, so both stay fixed on screen.
     */
    private void drawAccessory(Canvas canvas,int sy) {
        if (mController.mReader.NovelMode) {
            ReaderPos tp = findPosByYInternal(mController.mCurrPos, sy + mTopMargin);
            if (tp == null ) {
                return;
            }
            ReaderCoreData tcd = mController.getChapterData(tp.mChapterId);
            if (tcd == null) {
                return;
            }
            canvas.translate(0, sy);
            
            canvas.save();
            canvas.clipRect(0, 0, mController.mWidth, mTopMargin);
            mBGPaint.setColor(mController.mStyleManager.getTopbarLC().mPaint.getColor());
            // Alpha 242 of 255, so the bands are nearly opaque over the text.
            mBGPaint.setAlpha(242);
            if (mController.mWallPaper != null) {
                canvas.drawBitmap(mController.mWallPaper, 0, 0, mBGPaint);
            } else {
                canvas.drawRect(0, 0, mController.mWidth, mTopMargin, mBGPaint);
            }
            try {
                if(tcd.mTitle != null){
                    CharSequence cs = TextUtils.ellipsize(tcd.mTitle, new TextPaint(mController.mStyleManager.getTopbarLC().mPaint), mController.mVisualRect.width(), TextUtils.TruncateAt.END);
                    canvas.drawText(cs.toString(), mController.mReader.DP2Pixel(25), mController.mReader.DP2Pixel(25),
                        mController.mStyleManager.getTopbarLC().mPaint);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            
            canvas.restore();
                        
            canvas.save();
            canvas.clipRect(0, mBottomMargin, mController.mWidth, mController.mHeight);
            if(mController.mReader.AccessoryEnable){
                if (mController.mWallPaper != null) {
                    canvas.drawBitmap(mController.mWallPaper, 0, 0, mBGPaint);
                } else {
                    canvas.drawRect(0, mBottomMargin, mController.mWidth, mController.mHeight, mBGPaint);
                }
                if (mController.mReader.batteryBg != null) {
                    // Battery fill width is (bitmap width - 5) * mBatteryPercent; a 45 px bitmap
                    // at 0.5 gives 20 px.
                    canvas.drawRect(mController.mVisualRect.left + 1, mController.mHeight - mController.mReader.DP2Pixel(11) - mController.mReader.batteryBg.getHeight() + 1, (int)(mController.mVisualRect.left + (mController.mReader.batteryBg.getWidth() - 5) * mController.mReader.mBatteryPercent),  mController.mHeight - mController.mReader.DP2Pixel(11) - 1 , mController.mStyleManager.getTopbarLC().mPaint);
                    canvas.drawBitmap(mController.mReader.batteryBg, mController.mVisualRect.left, mController.mHeight - mController.mReader.DP2Pixel(11) - mController.mReader.batteryBg.getHeight(), mController.mStyleManager.getTopbarLC().mPaint);
                    canvas.drawText(mController.mReader.mTime, mController.mVisualRect.left + mController.mReader.batteryBg.getWidth() + mController.mReader.DP2Pixel(5), mController.mHeight - mController.mReader.DP2Pixel(11), mController.mStyleManager.getTopbarLC().mPaint);
                } else {
                    canvas.drawText(mController.mReader.mTime, mController.mVisualRect.left, mController.mHeight - mController.mReader.DP2Pixel(11), mController.mStyleManager.getTopbarLC().mPaint);
                }
            }
            canvas.restore();
            // Undoes the shift so later drawing on the same canvas is in content coordinates
            // again.
            canvas.translate(0, -sy);
        }
    }
    
    /**
     * Writes into rect a zero-width caret at the character's x, from the line's top edge to its
     * descent, in content coordinates. mCharId 105 with mLineStart 100 reads mLineXPos[5]; a
     * negative offset uses index 0. Without a line, rect becomes empty.
     */
    public void getSelectPosRect(ReaderSelectPos rsPos, Rect rect) {
        ReaderLine rl = mController.getLineByPos(rsPos);
        if (rl != null){
            int idx = rsPos.mCharId - rl.mLineStart >= 0 ? rsPos.mCharId - rl.mLineStart : 0;
            int left = (int)rl.mLineXPos[idx];
            rect.set(left, (int)(rl.mLineYPos - rl.mAscent), left, (int)(rl.mLineYPos + rl.mDescent));
        } else {
            printLog("ReaderLinearView", "Pos to Line failed!");
            rect.set(0, 0, 0, 0);
        }
    }
    
    /**
     * Each bar is drawn at the bottom-left of its caret.
     */
    private void drawSelectBar(Canvas canvas) {
        if (mState == STATE_SELECT) {
            ReaderSelectBar rsb1 = mController.mSelectBar1;
            getSelectPosRect(rsb1.mPos, mRect);
            rsb1.draw(canvas,mRect.left , mRect.bottom);
            ReaderSelectBar rsb2 = mController.mSelectBar2;
            getSelectPosRect(rsb2.mPos, mRect);
            rsb2.draw(canvas, mRect.left, mRect.bottom);
        }
    }
    
    
    /**
     * While a colour animation runs, it draws only the animation, moved to screen space, and asks
     * for the next frame. Otherwise it draws background, lines from mCurrPos to one view height
     * below the scroll offset, accessories and select bars. Nothing is drawn before openComplete.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!mController.openComplete) {
            return;
        }
        mController.notifyCanDisplay();
        if (mBitmap != null && mAnimation != null) {
            if (!mAnimation.AnimateStopped()) {
                canvas.translate(getScrollX(), getScrollY());
                mAnimation.DrawCanvas(canvas);
                canvas.translate(-getScrollX(), -getScrollY());
                postInvalidate();
                return;
            } else {
                mAnimation = null;
            }
        }
        
            mController.drawBG(canvas, getScrollY());
            drawInternal(canvas, mController.mCurrPos, getScrollY() + mController.mHeight);
            drawAccessory(canvas, getScrollY());
            drawSelectBar(canvas);
            super.onDraw(canvas);
    }

    @Override
    public void refresh() {
        postInvalidate();
    }
    
    /**
     * Starts a one-character selection at the last touch point, unless auto page turning is on or
     * the chapter is special. If the character is not the line's last, bar 1 takes it and bar 2
     * the next; otherwise bar 2 takes it and bar 1 the one before. Any exception leaves the state
     * normal.
     */
    final void enterSelectMode() {
        try {
            if (mAutoTurnPage) {
                return;
            }
            ReaderSelectPos rs = mController.findSelectPos(mLastMotionX, mLastMotionY + getScrollY(), false);
            if (rs != null) {
            	ReaderLine rl = mController.getLineByPos(rs);
            	if (rl != null) {
            	    if (!mController.getChapterData(rs.mChapterId).isSpecialChapter()) {
                        mState = STATE_SELECT;
                        if (rs.mCharId < rl.mLineEnd - 1) {
                        	mController.mSelectBar1.setCursorPos(rs);
                        	rs.mCharId++;
                        	mController.mSelectBar2.setCursorPos(rs);
                        } else {
                        	mController.mSelectBar2.setCursorPos(rs);
                        	rs.mCharId--;
                        	mController.mSelectBar1.setCursorPos(rs);
                        } 
                        mController.checkSelectBarPos();
                        mController.mReader.enterSelectMode();
                        postInvalidate();
            	    }
            	}
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            mState = STATE_NORMAL;
        }
    }
    
    /**
     * Positions of -1 mark an empty selection; recycleMemory reads them as paragraph 0.
     */
    @Override
    public void exitSelectMode() {
        mState = STATE_NORMAL;
        if (mIsAutoScroll) {
            mIsAutoScroll = false;
            mHandler.removeCallbacks(mAutoScroll);
        }
        mController.mSelectBar1.mPos.set(-1, -1, -1);
        mController.mSelectBar2.mPos.set(-1, -1, -1);
        mController.mReader.hideSelectMenu();
        mController.mReader.exitSelectMode();
        postInvalidate();
    }
    
    @Override
    public boolean isSelectMode() {
        return mState == STATE_SELECT;
    }
    
    /**
     * For a selection over several lines, the region spans the full visual width from bar 1's line
     * top to bar 2's line bottom. On one line it runs from bar 1's caret to bar 2's caret.
     */
    private void getSelectRegion(Rect rect) {
        if (!isSelectMode()) {
            return;
        }
        ReaderPos start = mController.mSelectBar1.mPos;
        ReaderPos end = mController.mSelectBar2.mPos;
        if (start.mChapterId != end.mChapterId || start.mParaId != end.mParaId || start.mLineId != end.mLineId) {
            int left = mController.mVisualRect.left;
            int right = mController.mVisualRect.right;
            getSelectPosRect(mController.mSelectBar1.mPos, rect);
            int top = rect.top;
            getSelectPosRect(mController.mSelectBar2.mPos, rect);
            rect.set(left, top, right, rect.bottom);
        } else {
            Rect leftRect = new Rect();
            getSelectPosRect(mController.mSelectBar1.mPos, leftRect);
            getSelectPosRect(mController.mSelectBar2.mPos, rect);
            rect.left = leftRect.left;
        }
    }
    
    /**
     * The menu shows only when the selection is at rest: no scroll animation, no grabbed bar, no
     * touch in progress. The region is clipped to the screen and moved to view coordinates; a
     * region fully off screen shows nothing.
     */
    public void showSelectMenu() {
        if (isSelectMode() && mScroller.isFinished() && mCurrentBar == null && !isInTouch) {
            Rect selectRect = new Rect();
            getSelectRegion(selectRect);
            if (selectRect.bottom < getScrollY() || selectRect.top > getScrollY() + mController.mHeight) {
                return; //选择区域在不可视范围内
            } else {
                selectRect.top = Math.max(selectRect.top, getScrollY());
                selectRect.bottom = Math.min(selectRect.bottom, getScrollY() + mController.mHeight);
                selectRect.offset(-getScrollX(), -getScrollY());
                mController.mReader.showSelectMenu(selectRect);
            }
        }
    }
    
    public void hideSelectMenu() {
        mController.mReader.hideSelectMenu();
    }
    
    /**
     * Renders the current content into mDrawBitmap by shifting the canvas by the scroll offset and
     * back.
     */
    @Override
    public void saveCurrentFrame() {
        if (mBitmap == null) {
            return ;
        }
        mCanvas.setBitmap(mDrawBitmap);
        mCanvas.translate(-getScrollX(), -getScrollY());
        mController.drawBG(mCanvas, getScrollY());
        drawInternal(mCanvas, mController.mCurrPos, getScrollY() + mController.mHeight);
        drawAccessory(mCanvas, getScrollY());
        mCanvas.translate(getScrollX(), getScrollY());
    }

    /**
     * Renders the new look into mTmpBitmap and starts the alpha animation from mDrawBitmap to
     * mTmpBitmap into mBitmap, which onDraw then plays. mDrawBitmap is written only by
     * saveCurrentFrame, so the animation starts from the frame that was saved last.
     */
    @Override
    public void changeColorAnimated() {
        if (mBitmap == null) {
            return ;
        }
        mCanvas.setBitmap(mTmpBitmap);
        mCanvas.translate(-getScrollX(), -getScrollY());
        mController.drawBG(mCanvas, getScrollY());
        drawInternal(mCanvas, mController.mCurrPos, getScrollY() + mController.mHeight);
        drawAccessory(mCanvas, getScrollY());
        mCanvas.translate(getScrollX(), getScrollY());
        mAnimation = mController.mAlphaAnimation;
        mAnimation.setParameter(mDrawBitmap, mTmpBitmap, mBitmap, AnimationBase.DIRECTION.RTOL, true);
        mAnimation.StartAnimation();
    }

    /**
     * Scroll progress outside novel mode, as (scroll - mTopY) / (mBottomY - mTopY); top 0, bottom
     * 6000 and scroll 1500 give 0.25. Whenever the scroll reaches either cached end, that end is
     * re-estimated three view heights further out and the thumb size is sent again. Novel mode
     * always gets 1.
     */
    private float computeScrollRatio() {
        
        if(mController.mReader.NovelMode){
            return 1.0f;
        }
        boolean calcRatio = false;
        if (getScrollY() >= mBottomY) { // update BottomY
            ReaderPos pos = findPosByYInternal(mController.mCurrPos, getScrollY() + mController.mHeight * 3 );
            if (pos == null) {
                return 1.0f;
            }
            ReaderLine rl = mController.getLineByPos(pos);
            if (rl == null) {
                return 1.0f;
            }
            float bottomY = rl.mLineYPos + rl.mDescent;
            mBottomY = (int)(bottomY + rl.mGapAfterLine - mController.mVisualRect.bottom);
            calcRatio = true;
        }
        if (getScrollY() <= mTopY) { // update TopY
            ReaderPos pos = findPosByYInternal(mController.mCurrPos, getScrollY() - mController.mHeight * 3);
            if (pos == null) {
                return 1.0f;
            }
            ReaderLine rl = mController.getLineByPos(pos);
            mTopY = (int)(rl.mLineYPos - rl.mAscent - mController.mVisualRect.top);
            calcRatio = true;
        }

        if (calcRatio) {
            // Thumb size is the view height over the whole estimated content height, range plus
            // visual bottom.
            mController.mReader.notifyScrollThumbRatio((float)mController.mHeight / (mBottomY - mTopY + mController.mVisualRect.bottom));
        }
        return ((float)(getScrollY() - mTopY) / (mBottomY - mTopY));
    }
    //获得当前显示的特殊章节的定义
    public void showPurchaseView(){
        // Only when idle and nothing is shown, collects every special chapter between the top and
        // bottom chapters into mPVRCDList, which routes later touches. hidePurchaseView empties it
        // again.
        if( mPVShow || !mScroller.isFinished()){
            return ;
        }
        ReaderPos pos = findPosByYInternal(getCurrPos(), getScrollY());
        if (pos == null) {
            return ;
        }
        int beginCID = pos.mChapterId;
        pos =  findPosByYInternal(getCurrPos(), getScrollY() + mController.mHeight); 
        if (pos == null) {
            return ;
        }
        int endCID = pos.mChapterId;
        for (int id = beginCID ; id <= endCID; id++) {
            ReaderCoreData rcd = mController.getChapterData(id);
            if (rcd != null && rcd.isSpecialChapter()) {
                mPVRCDList.add(rcd);
            }
        }
        if (mPVRCDList.size() > 0) {
            mPVShow = true;
        }
        
        postInvalidate();
    }
    
    //隐藏PV中间页
    @Override
    public boolean hidePurchaseView() {
        // Returns true only when something was shown; the touch capture is dropped along with the
        // list.
        if (mPVShow) {
            printLog("Reader", "ReaderLinearView hidePurchaseView");
            mPVRCDList.clear();
            mPVShow = false;
            mCurrentPVRCD = null;
            return true;
        }
        return false;
    }
    
    /**
     * Fills the Bundle passed as listener with up to count paragraphs for speech. It starts at
     * chapter and para, or at the current position when either is -1. Special paragraphs are
     * skipped, and the walk moves into the next chapter at a chapter's last paragraph. Each entry
     * has Type 0, Content, ChapterId and ParaId. The position to continue from goes into the
     * listener's ChapterId and ParaId, the entries under List.
     */
    @Override
    public void getTTSContent(int chapter,int para,int count,Object listener) {
        if (!(listener instanceof Bundle)) {
            return;
        }
        ReaderPos pos = getCurrPos();
        ReaderPos begin = new ReaderPos(chapter,para,0);
        if(chapter == -1 || para == -1){
            begin.set(pos);
        }
        ReaderCoreData rcd = mController.getChapterData(begin.mChapterId);
        if(rcd == null){
            return;
        }
        ArrayList<Bundle> content = new ArrayList<Bundle>();
        ReaderParagraph rp = rcd.getParagraphById(begin.mParaId);
        if(rp == null){
            return;
        }
        for(int i = 0; i < count; i++){
            while (true) {
                // Special paragraphs are passed over until a normal one or a missing one is
                // reached.
                if(rp != null && rp.isSpecialParagraph()){
                    begin.mParaId++; 
                    rp = rcd.getParagraphById(begin.mParaId);
                }else{
                    break;
                }
            }
            // At the last paragraph the walk restarts at paragraph 0 of the next chapter; an
            // unavailable chapter ends the list early.
            if(rcd.isLastParagraph(begin.mParaId)){
                begin.mChapterId++;
                rcd = mController.getChapterData(begin.mChapterId);
                begin.mParaId = 0;
                if (rcd == null) {  // past the last chapter, or not loaded yet
                    break;
                }
                rp = rcd.getParagraphById(begin.mParaId);
            }
            String text = rp.getContent(0, rp.mLength);
            Bundle b = new Bundle();
            b.putInt("Type", 0);
            b.putString("Content", text);
            b.putInt("ChapterId", begin.mChapterId);
            b.putInt("ParaId", begin.mParaId);
            content.add(b);
            begin.mParaId++;
            rp = rcd.getParagraphById(begin.mParaId);
        }
        ((Bundle)listener).putInt("ChapterId", begin.mChapterId);
        ((Bundle)listener).putInt("ParaId", begin.mParaId);
        ((Bundle)listener).putParcelableArrayList("List", content);
    }
    
    /**
     * Stores the spoken paragraph for highlighting and scrolls its first line to the visual top
     * only when its last line is below the visual bottom or has no y yet.
     */
    @Override
    public void setHighlightParagraph(int chapter,int para) {
        printLog("TTS", "chapter:"+chapter+", para:"+para);
        mController.mTTSPos.set(chapter, para, 0);
        ReaderCoreData rcd = mController.getChapterData(chapter);
        if(rcd == null){
            return;
        }
        ReaderParagraph rp = rcd.getParagraphById(para);
        if(rp == null){
            return;
        }
        ReaderLine rl = rp.getLineById(rp.getLineCount() - 1);
        if(rl == null){
            printLog("TTS", "rl is null");
            return;
        }else{
            printLog("TTS", "y:"+(rl.mLineYPos + rl.mDescent) +", scrollY:"+(getScrollY() + mController.mVisualRect.bottom));
        }
        if(rl.mLineYPos != 0 && rl.mLineYPos + rl.mDescent <= (getScrollY() + mController.mVisualRect.bottom)){
            return;
        }
        rl = rp.getLineById(0);
        smoothScrollBy(0 , (int)(rl.mLineYPos - rl.mAscent - getScrollY()  - mController.mVisualRect.top));
    }
        
    float mDistance;
    float mDeltaDis = 0;
    /**
     * While true, long presses do not start a selection.
     */
    boolean mAutoTurnPage = false;
    @Override
    public void startAutoTurnPage() {
        mAutoTurnPage = true;
        // A pending tick is removed first so two loops never run at once.
        removeCallbacks(mAutoTurn);
        post(mAutoTurn);
    }
    
    /**
     * Sets the pixels per 25 ms tick to speed / 5; speed 3 gives 0.6 px per tick, about 24 px per
     * second.
     */
    @Override
    public void setAutoTurnPageSpeed(int speed) {
        printLog("Reader", "setAutoTurnPageSpeed speed:" + speed);
        mDistance = speed / 5.0f;
        mDeltaDis = 0;
    }

    /**
     * The running loop stops at its next tick, since run checks the flag before scrolling.
     */
    @Override
    public void stopAutoTurnPage() {
        mAutoTurnPage = false;
    }
    
    Runnable mAutoTurn = new Runnable() {
        
        @Override
        public void run() {
            // Adds up fractional distance and moves the whole pixels built up, keeping the rest.
            // This repeats every 25 ms.
            if (mAutoTurnPage) {
                mDeltaDis += mDistance;
                if (mDeltaDis >= 1) {
                    // Scrolls directly, without the Scroller, so no fling state is touched.
                    scrollBy(0, (int)mDeltaDis);
                    mDeltaDis -= (int)mDeltaDis;
                }
                // The loop also ends when the controller no longer reports openComplete.
                if (mController.openComplete) {
                    postDelayed(this, 25);
                }
            }
        }
    };
    
}
