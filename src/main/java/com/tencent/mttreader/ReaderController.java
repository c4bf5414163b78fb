/*
 * Drives a text reader that can show pages or a continuous scroll. Chapter data sits in a list
 * indexed by chapter id, with slot 0 unused, alongside shared layout styles and the bitmaps the
 * two views draw on. Content enters through openFile, openStringContent, addChapterContent and
 * updateNovelInfo, which queue line-splitting work on PageSplitService; each finished split comes
 * back through splitChapterComplete and the UI handler to reposition and redraw the view. The
 * views call back into drawLine, drawBG, findNextPageStart and the position helpers to render. The
 * expected setup order is setActivity, then setRootView, then setColor for the texture, then
 * setViewSize for the buffers, and only then an open call.
 */
package com.tencent.mttreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReaderCommentView;
import com.tencent.mtt.external.reader.IReaderPurchaseView;
import com.tencent.mttreader.Animation.AnimationAlpha;
import com.tencent.mttreader.Animation.AnimationBase;
import com.tencent.mttreader.Animation.AnimationBezier;
import com.tencent.mttreader.Animation.AnimationMove;
import com.tencent.mttreader.Animation.AnimationSlide;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

public class ReaderController
{
	/**
	 * Handler message code sent by splitChapterComplete; arg1 carries the chapter id.
	 */
	public static final int CHAPTER_SPLITED = 1;

	/**
	 * Post name used when a bundle gives no QuanPostName or an empty one.
	 */
	private final String DEFAULT_POST_STRING = "讨论";
	public final String DEFAULT_FINISH_TIPS_STRING = " 最新章节已读完，翻页参与互动 ";
	public final char DEFAULT_COMMENT_SPLIT = '：';

	/**
	 * Always false, so openFile only takes the branch that breaks paragraphs at once.
	 */
	private final boolean ENABLE_CACHE = false;

	/**
	 * Tile image repeated across mWallPaper; setColor must set it before any wallpaper is built,
	 * since the tiling code reads its width and height.
	 */
	public Bitmap 				mTexture;
	/**
	 * Full-view background built by tiling mTexture; when null, drawBG fills with mBGColor
	 * instead.
	 */
	public Bitmap 				mWallPaper;
	public Bitmap 				mQuanCommentBitmap;
	public Bitmap 				mTuijianBitmap;
	public Bitmap 				mFinishTipsBitmap;
	public Activity		  	    mActivity;

	/**
	 * Bound to the looper of the thread that built the controller; carries split-complete
	 * messages.
	 */
	public Handler				mUIHandler;

	public MTTReader            mReader; 		
	public IReaderView 			mView;
	public FrameLayout		  	mRootView;
	private ReaderPageView 		mPageView;
	private ReaderLinearView 	mLinearView;
	
	/**
	 * View size in pixels; mVisualRect is the text area inside it.
	 */
	public int					mWidth;
	public int					mHeight;
	/**
	 * Last known reading position. The views report their own through getCurrPos, and this copy is
	 * refreshed on open, on layout changes and on mode switches.
	 */
	public ReaderPos 			mCurrPos;
	public PageSplitService 	mService;
	private ReaderCache 		mCache;

	/**
	 * Set once a document is attached to a view; paging, layout rebuilding and split-message
	 * handling do nothing until then.
	 */
	public boolean 				openComplete = false;
	public boolean              mScrollMode;
	public boolean              mNovelMode;

	/**
	 * Selects the page-turn effect in createAnimation: 1 slide, 2 move, 4 bezier, anything else
	 * slide.
	 */
	public int                  mAnimationType = 0;
	private AnimationSlide      mSlideAnimation = null;
	private AnimationMove       mMoveAnimation = null;
	public AnimationAlpha		mAlphaAnimation = null;
	private AnimationBezier     mBezierAnimation = null;

	/**
	 * Typefaces already loaded, keyed by font file path, so each file is read only once; a clone
	 * shares this map.
	 */
	private HashMap<String, Typeface> mTypefaceMap = new HashMap<String, Typeface>();
	private boolean mShowComment = true;
	/**
	 * One more than the highest chapter id; valid ids run from 1 to mTotalChapterNum - 1.
	 */
	private int  mTotalChapterNum;
	private ReaderCore		    mCore;
	public ReaderStyleManager   mStyleManager;
	public  int				    mBGColor;
	/**
	 * Chapter data indexed by chapter id; slot 0 stays null, and other null slots are chapters not
	 * loaded or already recycled.
	 */
	private ArrayList<ReaderCoreData> mChapterList;  

	/**
	 * One purchase view per payment type, created on first use; it is pre-filled with five nulls
	 * so set() works for types 0 to 4.
	 */
	private ArrayList<IReaderPurchaseView> mPVList;
	/**
	 * Pool of comment views taken back from dropped chapters; capacity is 4, and offer() silently
	 * drops views once it is full.
	 */
	private ArrayBlockingQueue<IReaderCommentView> mCVList;

	/**
	 * Three same-sized RGB_565 buffers handed to both views by createBitmap.
	 */
	private Bitmap[] 	        mBitmapCacheArray;

	/**
	 * Text area. The normal layout config holds this same object, so setViewSize edits it in place
	 * instead of replacing it.
	 */
	public Rect                mVisualRect;
	/**
	 * True for a controller built by the copy constructor; it then skips bitmap-cache rebuilding
	 * and animated color changes.
	 */
	private boolean            mCloned;
	/**
	 * One-shot flag set by the open methods, so notifyCanDisplay reaches the reader only once per
	 * open.
	 */
	private boolean            mNotifyCanDisplay;
	/**
	 * Paragraph highlighted for text-to-speech; drawLine matches it by chapter id and paragraph
	 * id.
	 */
	public  ReaderPos		   mTTSPos;

	/**
	 * Selection start; drawLine treats it as inclusive.
	 */
	public ReaderSelectBar     mSelectBar1;
	/**
	 * Selection end, exclusive in drawLine; its handle is drawn at the element it names, or at the
	 * line end.
	 */
	public ReaderSelectBar     mSelectBar2;
	/**
	 * Pending shrink target for the chapter count. Integer.MAX_VALUE means none is pending, so
	 * recycleChapter skips its shrink loop.
	 */
	private int                mTmpTotalChapterNum;

	/**
	 * Builds the eight layout configs in a fixed order, creates the animations and starts the
	 * split service. Each config after the first is built from the previous one and given the next
	 * index, 1 to 7.
	 */
	public ReaderController(MTTReader reader)
	{       
		mCore = new ReaderCore();
		mStyleManager = new ReaderStyleManager();
		mVisualRect = new Rect();
		mCloned = false;
		mTTSPos = new ReaderPos(0, 0, 0);
		
		TextPaint initPaint = new TextPaint();
		initPaint.setAntiAlias(true);
		initPaint.setColor(Color.BLACK);
		ReaderLayoutConfig normalLC = new ReaderLayoutConfig(this, initPaint, 0);
		normalLC.mFirstLineIndent = 0;
		normalLC.mLineGapPercent  = 0.5f;
		normalLC.mParagraphGapPercent = 0.3f;
		// Shares mVisualRect, so later size changes reach layout without registering the config
		// again.
		normalLC.mVisibleRect = mVisualRect;
		mStyleManager.addLC(normalLC);

		ReaderLayoutConfig titleLC = new ReaderLayoutConfig(normalLC, 1);
		titleLC.mFirstLineIndent = 0;
		titleLC.mLineGapPercent  = 0.6f;
		titleLC.mParagraphGapPercent = 0.3f;
		mStyleManager.addLC(titleLC);

		ReaderLayoutConfig specialNormalLC = new ReaderLayoutConfig(titleLC, 2);	
		specialNormalLC.mFirstLineIndent = 0;
		specialNormalLC.mLineGapPercent  = 0.6f;
		specialNormalLC.mParagraphGapPercent = 0.3f;
		mStyleManager.addLC(specialNormalLC);

		ReaderLayoutConfig specialBlueLC = new ReaderLayoutConfig(specialNormalLC, 3);
		specialBlueLC.mFirstLineIndent = 0;
		specialBlueLC.mLineGapPercent  = 0;
		specialBlueLC.mParagraphGapPercent = 0;
		mStyleManager.addLC(specialBlueLC);
		
		ReaderLayoutConfig specialGrayLC = new ReaderLayoutConfig(specialBlueLC, 4);
		specialGrayLC.mFirstLineIndent = 0;
		specialGrayLC.mLineGapPercent  = 0;
		specialGrayLC.mParagraphGapPercent = 0;
		mStyleManager.addLC(specialGrayLC);
		
		ReaderLayoutConfig selectLC = new ReaderLayoutConfig(specialGrayLC, 5);
		selectLC.mFirstLineIndent = 0;
		selectLC.mLineGapPercent  = 0;
		selectLC.mParagraphGapPercent = 0;
		mStyleManager.addLC(selectLC);

		ReaderLayoutConfig ttsHighlightLC = new ReaderLayoutConfig(selectLC, 6);
		ttsHighlightLC.mFirstLineIndent = 0;
		ttsHighlightLC.mLineGapPercent  = 0;
		ttsHighlightLC.mParagraphGapPercent = 0;
		mStyleManager.addLC(ttsHighlightLC);

		ReaderLayoutConfig topbarLC = new ReaderLayoutConfig(ttsHighlightLC, 7);	
		topbarLC.mFirstLineIndent = 0;
		topbarLC.mLineGapPercent  = 0;
		topbarLC.mParagraphGapPercent = 0;
		mStyleManager.addLC(topbarLC);

		mChapterList = new ArrayList<ReaderCoreData>();	
		mSelectBar1 = new ReaderSelectBar(this);
		mSelectBar2 = new ReaderSelectBar(this);
		this.mReader = reader;

		mSlideAnimation = new AnimationSlide(this);
		mMoveAnimation = new AnimationMove(this);
		mAlphaAnimation = new AnimationAlpha(this);
		mBezierAnimation = new AnimationBezier(this);

		// No shrink is pending yet.
		mTmpTotalChapterNum = Integer.MAX_VALUE;

		mService = new PageSplitService(this);
		// The service runs from construction on; toFinish stops it.
		mService.start();	

		mBGColor = Color.WHITE;
		mCache = new ReaderCache(this);

		mPVList = new ArrayList<IReaderPurchaseView>();
		mCVList = new ArrayBlockingQueue<IReaderCommentView>(4);

		// Five empty slots, so getPurchaseView can index by payment type with get and set.
		for(int i=0;i<5;i++)
			mPVList.add(null);
                
		// Messages are handled on the thread that constructs the controller.
		initHandler(); 
	}

	/**
	 * Builds a second controller that shares the core, styles, texture, cache, animations, split
	 * service and purchase views of the given one. Chapter data and the position are copied, so
	 * changes made through this controller do not affect the source's chapter list.
	 */
	public ReaderController(ReaderController controller, MTTReader reader)
	{       
		mCore = controller.mCore;

		mActivity = controller.mActivity;

		mVisualRect = controller.mVisualRect;
		mStyleManager = controller.mStyleManager;
		mWallPaper = controller.mWallPaper;
		mTypefaceMap = controller.mTypefaceMap;

		// The position is copied, so moving this controller's view leaves the source's mCurrPos as
		// it was.
		mCurrPos = new ReaderPos(controller.mCurrPos);
		mQuanCommentBitmap = controller.mQuanCommentBitmap;
		mTuijianBitmap = controller.mTuijianBitmap;

		openComplete = controller.openComplete;
		mScrollMode = controller.mScrollMode;

		mTotalChapterNum = controller.mTotalChapterNum;
		mTexture = controller.mTexture;
		mCloned = true;

		// Empty slots stay null, so indexes still equal chapter ids.
		mChapterList = new ArrayList<ReaderCoreData>();	
		for(int i=0; i < controller.mChapterList.size(); i++)
		{
			ReaderCoreData item = controller.getChapterData(i);
			mChapterList.add((item != null) ? new ReaderCoreData(item) : null);
		}

		mSelectBar1 = new ReaderSelectBar(this);
		mSelectBar2 = new ReaderSelectBar(this);

		this.mReader = reader;

		mSlideAnimation = controller.mSlideAnimation;
		mMoveAnimation = controller.mMoveAnimation;
		mAlphaAnimation = controller.mAlphaAnimation;

		mTmpTotalChapterNum = Integer.MAX_VALUE;
		mBGColor = controller.mBGColor;
		mCache = controller.mCache;

		mPVList = controller.mPVList;
		mService = controller.mService;
		initHandler();

		// A clone always draws with a page view placed at the copied position; it is not added to
		// any root view here.
		mView = mPageView = new ReaderPageView(mActivity, this);
		mView.initPosition(mCurrPos);
	}

	/**
	 * Logging goes through the reader and is skipped when no reader was given.
	 */
	final void printLog(String tag, String msg)
	{
		if(mReader != null)
			mReader.Log(tag, msg);		
	}

	private void  initHandler()
	{      
		// After a chapter is split, only the chapter at the current position re-anchors the view
		// and fires the one-shot display notice; every split causes a redraw. Messages that arrive
		// before open completes are dropped.
		mUIHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what)
					{
						case CHAPTER_SPLITED:  

							if(openComplete)
							{
								if(mCurrPos.mChapterId == msg.arg1)
								{  
									mView.initPosition(mCurrPos);
									notifyCanDisplay();
								}
								refresh();
							}
							break;
					}
				}
			};

	}
	
	/**
	 * Moves the work onto the handler's thread. Pending messages are removed by clearLayoutInfo,
	 * clear and chapter-list edits, so stale splits do not move the view.
	 */
	public void splitChapterComplete(int chapterId)
	{
		Message msg = new Message();
		msg.what = CHAPTER_SPLITED;
		msg.arg1 = chapterId;
		mUIHandler.sendMessage(msg);
	}

	public void setNovelMode(boolean isNovelMode)
	{
		mNovelMode = isNovelMode;
	}

	public void setAnimationType(int animationType)
	{
		mAnimationType = animationType;		
	}

	/**
	 * Swaps the attached view between page mode and scroll mode and carries the position across.
	 * It returns early when the mode is unchanged or before the root view and activity are set,
	 * but the flag is stored first, so the open methods still pick the right view later.
	 */
	public void setScrollMode(boolean scrollMode)
	{
		try
		{
			if(mScrollMode == scrollMode)
				return;

			mScrollMode = scrollMode;
			
			if(mRootView == null || mActivity == null)
				return;
			
			mRootView.removeView((View)mView);
			// mScrollMode already holds the new value, so this picks the view being left.
			IReaderView oriView = mScrollMode? mPageView:mLinearView;
			mView = mScrollMode? mLinearView:mPageView;
			mRootView.addView((View)mView);
			
			printLog("Reader", "setScrollMode:"+scrollMode+",currPos:"+mCurrPos);

			if(openComplete)
			{				
				ReaderPos pos = new ReaderPos(oriView.getCurrPos());
			
				if(pos!= null && getChapterData(pos.mChapterId).isSpecialChapter())
				{
					pos.mLineId = 0;
					pos.mParaId = 0;
					mCurrPos.set(pos);
				}				

				mView.initPosition(mCurrPos);
				refresh();

				// The current chapter's task starts at the reading line, while the neighbours'
				// tasks start at their beginning.
				mService.addTask(mCurrPos.mChapterId, mCurrPos.mParaId, mCurrPos.mLineId);
				// also split the neighbouring chapters
				mService.addTask(mCurrPos.mChapterId - 1, 0, 0);
				mService.addTask(mCurrPos.mChapterId + 1, 0, 0);
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void setActivity(Activity activity)
	{
		mActivity = activity;		
	}

	/**
	 * Both views are built here with mActivity, so setActivity must come first; neither view is
	 * attached until an open call or setScrollMode.
	 */
	public void setRootView(FrameLayout rootView)
	{
        mRootView = rootView;

		mPageView = new ReaderPageView(mActivity, this);
		mLinearView = new ReaderLinearView(mActivity, this);		
	}

	/**
	 * Sets body text to fontSize and titles to fontSize plus 6dp; special and top-bar styles keep
	 * fixed dp sizes. In novel mode the first line is indented by twice the width of a sample
	 * character measured at the new size. Each helper is refreshed before clearLayoutInfo breaks
	 * the text again.
	 */
	public void setFontSize(int fontSize)
	{	
		printLog("Reader", "setFontSize"+fontSize);

		mStyleManager.getNormalLC().mPaint.setTextSize(fontSize);
		mStyleManager.getNormalLC().mFirstLineIndent = mReader.NovelMode ? 2 * mStyleManager.getNormalLC().mPaint.measureText("中") : 0;
		mStyleManager.getNormalLC().mHelper.refresh();

		mStyleManager.getTitleLC().mPaint.setTextSize(mReader.DP2Pixel(6) + fontSize);
		mStyleManager.getTitleLC().mHelper.refresh();

		mStyleManager.getSpecialNORMALLC().mPaint.setTextSize(mReader.DP2Pixel(14));
		mStyleManager.getSpecialNORMALLC().mHelper.refresh();	
	
		mStyleManager.getSpecialBlueLC().mPaint.setTextSize(mReader.DP2Pixel(14));
		mStyleManager.getSpecialBlueLC().mHelper.refresh();

		mStyleManager.getSpecialGrayLC().mPaint.setTextSize(mReader.DP2Pixel(14));
		mStyleManager.getSpecialGrayLC().mHelper.refresh();
		
		mStyleManager.getTopbarLC().mPaint.setTextSize(mReader.DP2Pixel(12));
		mStyleManager.getTopbarLC().mHelper.refresh();

		clearLayoutInfo();
	}

	/**
	 * A null path selects the default typeface. If loading throws, nothing is changed and the
	 * exception is only printed. The indent is measured again because it depends on the new glyph
	 * widths.
	 */
	public void setTypeface(final String fontFile)
	{
		try
		{
			Typeface face = Typeface.DEFAULT;

			if(fontFile != null)
			{
				if(mTypefaceMap.containsKey(fontFile))
				{
					face = mTypefaceMap.get(fontFile);
				}
				else
				{
					face = Typeface.createFromFile(fontFile);
					mTypefaceMap.put(fontFile, face);
				}
			}

			mStyleManager.getNormalLC().mPaint.setTypeface(face);
			mStyleManager.getSpecialNORMALLC().mPaint.setTypeface(face);
			mStyleManager.getSpecialBlueLC().mPaint.setTypeface(face);
			mStyleManager.getSpecialGrayLC().mPaint.setTypeface(face);
			mStyleManager.getTitleLC().mPaint.setTypeface(face);
			mStyleManager.getTopbarLC().mPaint.setTypeface(face);

			mStyleManager.getNormalLC().mFirstLineIndent = mReader.NovelMode ? 2 * mStyleManager.getNormalLC().mPaint.measureText("中") : 0;					
			
			mStyleManager.getNormalLC().mHelper.refresh();		
			mStyleManager.getTitleLC().mHelper.refresh();
			mStyleManager.getSpecialNORMALLC().mHelper.refresh();
			mStyleManager.getSpecialBlueLC().mHelper.refresh();
			mStyleManager.getSpecialGrayLC().mHelper.refresh();
			mStyleManager.getTopbarLC().mHelper.refresh();

			clearLayoutInfo();
		}
		catch(Throwable ex)
		{		
			ex.printStackTrace();
		}
	}

	/**
	 * lineSpace is a multiple of the line height: 1.5 gives a gap percent of 0.5, the same as the
	 * constructor's default. Titles are reset to their fixed gaps.
	 */
	public void setLineSpace(float lineSpace)
	{	
		mStyleManager.getNormalLC().mLineGapPercent = lineSpace - 1.0f;
		mStyleManager.getNormalLC().mParagraphGapPercent = 0.3f;

		mStyleManager.getTitleLC().mLineGapPercent = 0.6f;
		mStyleManager.getTitleLC().mParagraphGapPercent = 0.3f;
		clearLayoutInfo();
	}  	

	/**
	 * Applies a bundle of view_width, view_height and the four margins; missing keys keep the
	 * current values. Returns -7 for a null bundle and 0 otherwise, including when an exception
	 * was caught.
	 */
	public  int  setViewSize(Bundle size)
	{	
		if(size == null)
			return -7;				

		try
		{
			int height = size.containsKey("view_height") ? size.getInt("view_height") : mHeight;
			int width = size.containsKey("view_width") ? size.getInt("view_width") : mWidth;

			int left = size.containsKey("left_margin") ? size.getInt("left_margin") : mVisualRect.left;
			int top = size.containsKey("top_margin") ? size.getInt("top_margin") : mVisualRect.top;
			// Right and bottom margins are measured from the far edge: a width of 1080 with
			// right_margin 40 gives right = 1040.
			int right = size.containsKey("right_margin") ? width - size.getInt("right_margin") : mVisualRect.right;
			int bottom = size.containsKey("bottom_margin") ? height - size.getInt("bottom_margin") : mVisualRect.bottom;

			Rect rect = new Rect(left, top, right, bottom);	

			// Two rectangles that contain each other are equal, so nothing changed and the layout
			// is kept.
			if(mHeight == height && mWidth == width && mVisualRect.contains(rect)&& rect.contains(mVisualRect))
				return 0;

			// Selection ends first, since its positions refer to the old line layout.
			exitSelectMode();

			mHeight = height;
			mWidth = width;
            
			// Edited field by field to keep the object shared with the layout config.
			mVisualRect.left = left;
			mVisualRect.top = top;
			mVisualRect.right = right;
			mVisualRect.bottom = bottom;

			printLog("Reader", "setViewSize:"+size.toString());

			// The source controller rebuilds the buffers and breaks all text again. A clone shares
			// those buffers and styles with its source, so it only builds its own wallpaper.
			if(!mCloned)					
			{
				createBitmap();
				clearLayoutInfo();				
			}
			else
			{
				try
                {
					mWallPaper = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);					
					if(mWallPaper != null)
					{
						Canvas canvas=new Canvas(mWallPaper); 
						// Requires mTexture, which setColor sets.
						int w = mTexture.getWidth();
						int h = mTexture.getHeight();
						for(int i=0; i<mWidth; i+=w)
							for(int j=0; j<mHeight; j+=h)
								canvas.drawBitmap(mTexture, i ,j, null);
					}
                }
				catch(Throwable e)
				{					
					e.printStackTrace();
					mWallPaper = null;				
				}				
			}
							
			// Drawing caches of purchase and comment views are regenerated for the new width;
			// comment views use the text-area width.
			for(Iterator<IReaderPurchaseView> itW = mPVList.iterator(); itW.hasNext();)
			{
				IReaderPurchaseView pv = itW.next();
				if(pv != null)
					pv.prepareDrawingCache(mWidth);
			}
							
			for(Iterator<ReaderCoreData> itW = mChapterList.iterator(); itW.hasNext();)
			{
				ReaderCoreData item = itW.next();
				if(item != null && item.mCommentView != null)
							item.mCommentView.prepareDrawingCache(mVisualRect.width());
			}						
		}
		catch(Throwable ex)
		{			
			ex.printStackTrace();
		}

		return 0;
	}

	/**
	 * Reallocates only when there are no buffers yet or the view size changed. Both views get the
	 * same array, or null if allocation failed, and the wallpaper is tiled again from mTexture.
	 */
	public void createBitmap()
	{
		int w = mWidth ;
		int h = mHeight;

		if(mBitmapCacheArray == null || 
			mBitmapCacheArray[0].getWidth() != mWidth  || 
			mBitmapCacheArray[0].getHeight() != mHeight) 
		{              
			try
			{
				mBitmapCacheArray = new Bitmap[3];
				for(int i=0; i<3; i++)
					mBitmapCacheArray[i] = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			}
			catch(Throwable e)
			{					
				e.printStackTrace();
				mBitmapCacheArray = null;				
			}
						
			mPageView.createBitmap(mBitmapCacheArray);	
			mLinearView.createBitmap(mBitmapCacheArray);	
							
			try
            {
				mWallPaper = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);					
				if(mWallPaper != null)
				{
					Canvas canvas=new Canvas(mWallPaper); 
					int tw = mTexture.getWidth();
					int th = mTexture.getHeight();
					// Tiles from the top-left: a 50-pixel tile on a 1080-wide view is drawn at x =
					// 0, 50, ..., 1050, which is 22 columns, with the last one clipped.
					for(int i=0; i<mWidth; i+=tw)
						for(int j=0; j<mHeight; j+=th)
							canvas.drawBitmap(mTexture, i ,j, null);
				}
            }
			catch(Throwable e)
			{					
				e.printStackTrace();
				mWallPaper = null;				
			}
		}  
	}

    /**
     * Reads the ints tbColor, fontColor, quanColor, selectColor, ttsHLColor and bgColor, plus
     * three bitmaps, from the bundle. The current frame is saved before the paints change and
     * changeColorAnimated runs after, so the view can move from the old colors to the new; clones
     * skip both steps. Any exception leaves mWallPaper null, so drawBG falls back to the plain
     * color, and the view is refreshed either way.
     */
    public void  setColor(Bundle color, Bitmap wallPaper)
	{
		try
		{
			if(mView != null && !mCloned)
			{
				mView.saveCurrentFrame();				
			}

			mStyleManager.getTopbarLC().mPaint.setColor(color.getInt("tbColor"));
			
			mStyleManager.getNormalLC().mPaint.setColor(color.getInt("fontColor"));
			mStyleManager.getTitleLC().mPaint.setColor(color.getInt("fontColor"));	
			mStyleManager.getSpecialNORMALLC().mPaint.setColor(color.getInt("fontColor"));
		
			mStyleManager.getSpecialBlueLC().mPaint.setColor(color.getInt("quanColor"));
			mStyleManager.getSpecialGrayLC().mPaint.setColor(color.getInt("tbColor"));
			
			mStyleManager.getSelectLC().mPaint.setColor(color.getInt("selectColor"));
			// The select and TTS paints are drawn over text, so they are made translucent (0x66
			// out of 0xFF).
			mStyleManager.getSelectLC().mPaint.setAlpha(0x66);

			mStyleManager.getTTSHLLC().mPaint.setColor(color.getInt("ttsHLColor"));
			mStyleManager.getTTSHLLC().mPaint.setAlpha(0x66);

			
			mBGColor = color.getInt("bgColor");
			mQuanCommentBitmap = color.getParcelable("quanCommentBitmap");
			mTuijianBitmap = color.getParcelable("TuijianBitmap");
			mFinishTipsBitmap = color.getParcelable("finishTipsBitmap");

			if(wallPaper != null)
			{
				mTexture = wallPaper;
			}
			else
			{
				mTexture = Bitmap.createBitmap(50, 50, Bitmap.Config.RGB_565);
				mTexture.eraseColor(mBGColor);
			}
			
			// The wallpaper is rebuilt only if one already exists, that is, after createBitmap or
			// setViewSize has made one.
			if(mWallPaper != null)
			{
				try
				{
					mWallPaper = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);					
					if(mWallPaper != null)
					{
						Canvas canvas=new Canvas(mWallPaper); 
						int tw = mTexture.getWidth();
						int th = mTexture.getHeight();
						for(int i=0; i<mWidth; i+=tw)
							for(int j=0; j<mHeight; j+=th)
								canvas.drawBitmap(mTexture, i ,j, null);
					}
				}
				catch(Throwable e)
				{					
					e.printStackTrace();
					mWallPaper = null;				
				}
			}

			if(mView != null && !mCloned)
			{
				mView.changeColorAnimated();
			}
		}
		catch(Throwable ex)
		{			
			ex.printStackTrace();
			mWallPaper = null;
		}
		
		refresh();
	}

	public void refresh()
	{
		if(mView != null)
			mView.refresh();
	}
	
	/**
	 * Only works in page mode after open; the meaning of pos is defined by
	 * ReaderPageView.gotoPage.
	 */
	public boolean gotoPosition(int pos)
	{
		if(!openComplete || mView == null || !(mView instanceof ReaderPageView))
			return false;
		
		return mPageView.gotoPage(pos);
	}

	private void drawSpecialLine(Canvas cv, float y, ReaderParagraph para, ReaderLine line)
	{
		switch(para.getSpecialType())
		{
			case ReaderParagraph.SPECIAL_LINE1:
			case ReaderParagraph.SPECIAL_LINE2:
				// A copy of the gray paint is used, so lowering its alpha to 63 leaves the shared
				// style unchanged.
				TextPaint paint = new TextPaint(mStyleManager.getSpecialGrayLC().mPaint);
				paint.setAlpha(63);
				cv.drawLine(mVisualRect.left, y, mVisualRect.right, y, paint);
			break;				
		
			case ReaderParagraph.SPECIAL_QUAN:
				TextPaint tp = mStyleManager.getSpecialBlueLC().mPaint;
				tp.setAntiAlias(true);
				cv.drawText("你", mVisualRect.left, y, tp);	
			break;							
			
			case ReaderParagraph.SPECIAL_AD:
			{
				float x = mVisualRect.left;
				// The ad bitmap's bottom edge sits at y plus the line descent.
				cv.drawBitmap(mTuijianBitmap, x, line.mDescent + y - mTuijianBitmap.getHeight(), mStyleManager.getLC(line.mParagraph.getStyle(0)).mPaint);
			}
			break;	
		}
	}
	
	/**
	 * Draws one line element by element, then adds its selection, TTS highlight, truncation marker
	 * and ad icon. mLineXPos is indexed from mLineStart and has one more entry than the line has
	 * elements, for the right edge of the last one. A failure in one element is printed and the
	 * loop goes on.
	 */
	public void drawLine(Canvas cv, ReaderPos pos, ReaderParagraph para, ReaderLine line, float y, boolean selectMode)
	{
		if(cv == null)
			return;

		Paint selectPaint = mStyleManager.getSelectLC().mPaint;
		
		for(int i=line.mLineStart; i<line.mLineEnd; i++)
		{
			try
			{
				// Separator paragraphs draw their rule instead of text, once per element.
				if(para.getSpecialType() == ReaderParagraph.SPECIAL_LINE1 || para.getSpecialType() == ReaderParagraph.SPECIAL_LINE2)
					drawSpecialLine(cv, y, para, line);
				else if(para.getSpecialType() == ReaderParagraph.SPECIAL_AD && i == 0 && para.mContent[i].getType() == 1)
					cv.drawBitmap(mTuijianBitmap, mVisualRect.left, y + (line.mDescent - line.mAscent - mTuijianBitmap.getHeight())/2, null);
				else
					para.mContent[i].drawElement(cv, line.mLineXPos[i - line.mLineStart], y, mStyleManager.getLC(line.mParagraph.getStyle(i)).mPaint);
			}
			catch(Throwable ex)				
			{
				ex.printStackTrace();
			}				

			if(selectMode && !line.mParagraph.isSpecialParagraph())
			{
				ReaderSelectPos eleSPos = new ReaderSelectPos(pos, i);				
	
				// An element is highlighted when bar1 <= element < bar2; the end bar is exclusive.
				if((mSelectBar1.mPos.equals(eleSPos) || mSelectBar1.mPos.lessThan(eleSPos)) && eleSPos.lessThan(mSelectBar2.mPos))
				{
					int w = mReader.DP2Pixel(1);																								
					cv.drawRect((int)line.mLineXPos[i - line.mLineStart] , 
								(int)(y - line.mAscent) - w,
								(int)line.mLineXPos[i - line.mLineStart + 1], 
								(int)(y + line.mDescent) + w, 
								selectPaint);
				}
				
				// Handles are 2dp-wide bars at the element's left edge, drawn opaque. The alpha
				// goes back to 0x66 because the paint is the shared style paint.
				if(mSelectBar1.mPos.equals(eleSPos) || mSelectBar2.mPos.equals(eleSPos))
				{
					selectPaint.setAlpha(0xFF);
					int w = mReader.DP2Pixel(2);															
					cv.drawRect((int)line.mLineXPos[i - line.mLineStart] - w/2, (int)(y - line.mAscent) - w/2, ((int)line.mLineXPos[i - line.mLineStart] - w/2) + w, w/2 + (int)(y + line.mDescent), selectPaint);									
					selectPaint.setAlpha(0x66);	
				}
			}
			
			// The text-to-speech highlight covers every element of the matching paragraph, not a
			// range.
			if(mTTSPos.mChapterId == pos.mChapterId &&  mTTSPos.mParaId == pos.mParaId)
			{
				int w = mReader.DP2Pixel(1);		
				cv.drawRect((int)line.mLineXPos[i - line.mLineStart] , 
							(int)(y - line.mAscent) - w,
							(int)line.mLineXPos[i - line.mLineStart + 1], 
							(int)(y + line.mDescent) + w,
							mStyleManager.getTTSHLLC().mPaint);			
			}	
		}
		
		// A special paragraph cut short on its first line gets an ellipsis after the last drawn
		// element; because mLineStart is 0 here, mLineEnd indexes the end x position directly.
		if(para.isSpecialParagraph() && line.mLineEnd < para.mLength && line.mLineStart == 0)
			cv.drawText("...", line.mLineXPos[line.mLineEnd], y, mStyleManager.getLC(line.mParagraph.getStyle(line.mLineEnd - 1)).mPaint);		

		if(para.getSpecialType() == ReaderParagraph.SPECIAL_AD)
			cv.drawBitmap(mQuanCommentBitmap, mVisualRect.right - mQuanCommentBitmap.getWidth(), y + (line.mDescent - line.mAscent - mQuanCommentBitmap.getHeight())/2, null);

		// The end bar may sit at mLineEnd, one past the last element, which the element loop never
		// reaches, so that handle is drawn here.
		if(selectMode)
		{	
			ReaderSelectPos pos2 = new ReaderSelectPos(pos, line.mLineEnd);
			
			if(mSelectBar2.mPos.equals(pos2))
			{
				selectPaint.setAlpha(0xFF);
				int w = mReader.DP2Pixel(2);							
				cv.drawRect(
						(int)line.mLineXPos[line.mLineEnd - line.mLineStart] - w/2, 
						((int)(y - line.mAscent) - w/2) , 
						((int)line.mLineXPos[line.mLineEnd - line.mLineStart] - w/2) + w, 
						w/2 + (int)(y + line.mDescent), selectPaint);				
				selectPaint.setAlpha(0x66);
			}
		}
	}

	/**
	 * y shifts the wallpaper vertically on the canvas; a solid fill ignores it.
	 */
	public void drawBG(Canvas canvas, int y)
	{	
		if(mWallPaper == null)
			canvas.drawColor(mBGColor);
		else
			canvas.drawBitmap(mWallPaper, 0, y, new Paint()); 
	}

	/**
	 * Page starts are always computed by the page view, even in scroll mode.
	 */
	public ReaderPos findNextPageStart(ReaderPos prevPos)
	{
		return mPageView.findNextPageStart(prevPos);
	}

	public ReaderPos findPrevPageStart(ReaderPos currPos)
	{
		return mPageView.findPrevPageStart(currPos);
	}

	public void nextPage()
	{
		try
		{
			if(mView != null && openComplete)
				mView.nextPage();
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void prevPage()
	{
		try
		{
			if(mView != null && openComplete)
				mView.prevPage();
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the chapter-relative character offset of the current line's first character: the
	 * lengths of all earlier paragraphs plus the line's start. With paragraphs of 120 and 80
	 * characters, a position at paragraph 2 on a line starting at 30 gives 230. Special chapters
	 * give 0. A missing view or position, or any failure, gives -1.
	 */
	public int  getPosition()
	{   
		if(mView == null || mCurrPos == null)
			return -1;
		
		int pos=0;
		
		try
		{
			ReaderPos currPos = new ReaderPos(mView.getCurrPos());
			ReaderCoreData item = getChapterData(currPos.mChapterId);
		
			if(!item.isSpecialChapter())
			{              			
				ReaderParagraph para = getParagraphBreaked(item, currPos.mParaId);
				
				// In page mode a special paragraph gives no text offset, so the start of the
				// second-to-last page is used instead.
				if(!mScrollMode && para.isSpecialParagraph())	
				{
					currPos.set(item.mPageList.get(item.mPageList.size() - 2));	
					para = getParagraphBreaked(item, currPos.mParaId);
				}       		
			
				for(int i=0; i < currPos.mParaId; i++)
					pos += item.getParagraphById(i).mLength;
				pos += para.getLineById(currPos.mLineId).mLineStart;                	

				printLog("Reader", "getPosition:"+pos+", paraId:"+currPos.mParaId+", LineId:"+currPos.mLineId);
			}	
		}
		catch(Throwable ex)             
		{
			ex.printStackTrace();  
			printLog("Reader", "err getPosition:"+ex.toString());
			pos = -1;
		}

		return pos;
	}

	/**
	 * Stops any page animation, then draws the view into bm, shifted by its scroll offset and by
	 * the bundle's offsetX and offsetY (0 when absent).
	 */
	public void getSnapShot(Bundle bundle, Bitmap bm)
	{		
		mView.stopAnimation();
		Canvas cv = new Canvas(bm);
		cv.translate(-mView.getScrollX(), -mView.getScrollY());  
		cv.translate(-bundle.getFloat("offsetX", 0), -bundle.getFloat("offsetY", 0));

		try
		{
			((View)mView).draw(cv);
		}
		catch(Throwable ex)                
		{
			ex.printStackTrace();
		}
		finally 
		{
			cv.translate(bundle.getFloat("offsetX", 0), bundle.getFloat("offsetY", 0));  			
			cv.translate(mView.getScrollX(), mView.getScrollY()); 
		}
	}
	
	/**
	 * Slot 0 and ids at or past getChapterNum() give null, as do chapters that are not loaded.
	 */
	public ReaderCoreData getChapterData(int chapterId)
	{
		if(chapterId >= 1 && chapterId <= (this.getChapterNum() - 1))
			return mChapterList.get(chapterId);

		return null;
	}
	
	/**
	 * For an empty slot it shows loading and asks the reader to cache the chapter, then reads the
	 * slot again; the chapter is returned only if that request filled the slot during the call.
	 */
	public ReaderCoreData getChapterDataWithLoading(int chapterId)
	{
		if(chapterId >= 1 && chapterId <= (this.getChapterNum() - 1))
		{
			if(mChapterList.get(chapterId) == null)
			{	
				mReader.showLoading();				
				mReader.needCacheChapter(chapterId, false);
				if(mChapterList.get(chapterId) == null)
					return null;
			}
		
			return mChapterList.get(chapterId);
		}
		
		return null;
	}

	/**
	 * Throws away every chapter's line breaks after a style change while keeping the reader at the
	 * same text. It remembers the first character of the current line, breaks the current
	 * paragraph again from it, and uses the line id breakToLine returns as the new line. Queued
	 * splits and split messages are cancelled first, so results from the old layout cannot move
	 * the view.
	 */
	private void clearLayoutInfo()
	{

		if(!openComplete)
			return;

		ReaderPos currPos = mView.getCurrPos();
		ReaderCoreData item = getChapterData(currPos.mChapterId);

		if(item == null)
		{      
			printLog("Reader", "clearLayoutInfo mCurrRcd is null");
			return;
		}

		ReaderParagraph para = item.getParagraphById(currPos.mParaId);	

		if(para == null)
			return;

		int startCharId = 0;		

		// Special chapters restart at character 0.
		if(!item.isSpecialChapter())
		{
			ReaderLine line = para.getLineById(currPos.mLineId);        
			startCharId = line.mLineStart;
		}

		mService.cancelQueue();
		mService.stopCurrentTask();

		mUIHandler.removeMessages(CHAPTER_SPLITED);

		for(Iterator<ReaderCoreData> it = mChapterList.iterator(); it.hasNext();)
		{
			ReaderCoreData item1 = it.next();
			if(item1 != null)
				item1.clearLineInfo();
		}

		currPos.mLineId = para.breakToLine(item, getLayoutConfig(currPos.mParaId, para), startCharId);
		// mCurrPos gets its own copy of the view's position object, which was just edited.
		mCurrPos = new ReaderPos(currPos);

		mService.addTask(currPos.mChapterId, currPos.mParaId, currPos.mLineId);
		// also split the neighbouring chapters
		mService.addTask(currPos.mChapterId - 1, 0, 0);
		mService.addTask(currPos.mChapterId + 1, 0, 0);

		mView.initPosition(currPos);	
		refresh();
	}

	/**
	 * Clears the content, then stops the split service and drops the reference to it.
	 */
	public void toFinish()
	{
		printLog("Reader", "mController toFinish");
		clear();
		mService.stop();
		mService = null;
	}

	/**
	 * Stops splitting and animation, detaches the view and empties the chapter list, clearing each
	 * chapter before its slot is nulled. Errors, for example when there is no root view yet, are
	 * printed and the remaining steps are skipped.
	 */
	private void clear()
	{
		try
		{       
			mService.cancelQueue();
			mService.stopCurrentTask();

			if(mView != null)
				mView.stopAnimation();
			
			mRootView.removeView((View)mView);
			mUIHandler.removeMessages(CHAPTER_SPLITED);

			for(int i=0; i<mChapterList.size(); i++)
			{
				ReaderCoreData item = mChapterList.get(i);
				if(item != null)
					item.clear();
				mChapterList.set(i, null);				
			}
			mChapterList.clear();
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * True only in scroll mode, when the top position is the start of its chapter's content and
	 * the scroll offset equals that line's top relative to the text area.
	 */
	public boolean isDocumentTop()
	{		
		if(!mScrollMode)
			return false;
		
		ReaderPos currPos = mLinearView.getCurrPos();
		if(currPos == null)
			return false;
	
		ReaderCoreData currRcd = getChapterData(currPos.mChapterId);	
		ReaderLine line = getLineByPos(currPos);
		
		if(line == null)
			return false;
		
		return currRcd.isStartOfContent(currPos) && mLinearView.getScrollY() == (int)(line.mLineYPos - line.mAscent - mVisualRect.top);
	}

	/**
	 * Breaks a paragraph into lines on first access and returns it; gives null for a null chapter
	 * or a missing paragraph.
	 */
	public ReaderParagraph getParagraphBreaked(ReaderCoreData item, int paragraphId)
	{		
		if(item == null)
			return null;

		ReaderParagraph para = item.getParagraphById(paragraphId);
			
		if(para != null && !para.mBreaked)
		{
			para.checkContent(item, mCore.getLineBreak());					
			para.breakToLine(item, getLayoutConfig(paragraphId, para), 0);
		}

		return para;
	}

	public ReaderLine getLineByPos(ReaderPos pos)
	{
		if(pos == null)
			return null;
	
		ReaderCoreData item = getChapterData(pos.mChapterId);	
		ReaderParagraph para = getParagraphBreaked(item, pos.mParaId);
			
		if(para != null)
			return para.getLineById(pos.mLineId);

		return null;
	}

	/**
	 * Maps a touch point to an element: the view finds the line at y, then the code takes the
	 * first element whose left x is not less than x. With left edges 10, 30 and 50 on a
	 * three-element line starting at 0, x = 35 gives element 2 and x = 60 gives 3, the line end.
	 * Special paragraphs are rejected unless include is set.
	 */
	public ReaderSelectPos findSelectPos(int x, int y, boolean include)
	{
		ReaderSelectPos spos = null;
		ReaderPos pos = mView.findPosByY(mCurrPos, y, include);		
		
		printLog("Reader", "pos:"+pos);
		
		if(pos != null)
		{
			ReaderLine line = getLineByPos(pos);
				
			if(line == null || line.mParagraph == null || (!include && line.mParagraph.isSpecialParagraph()))
				return null;
	
			int i = line.mLineStart;
			while(i < line.mLineEnd && line.mLineXPos[i - line.mLineStart] < x)
				i++;
			
			spos = new ReaderSelectPos(pos, i);
		}
		
		return spos;
	}

	/**
	 * Keeps the bars off line seams. A start bar at the end of a line moves to the start of the
	 * next line, in the next paragraph or chapter as needed; an end bar at the start of a line
	 * moves to the end of the previous one. Exceptions are printed and end the check.
	 */
	public void checkSelectBarPos()
	{
		try
		{
			ReaderSelectPos pos = new ReaderSelectPos(mSelectBar1.mPos);
			ReaderLine line = getLineByPos(pos);
	
			if(mSelectBar1.mPos.mCharId == line.mLineEnd)
			{					
				ReaderCoreData item = getChapterData(pos.mChapterId);
				if(item == null)
					return;
	
				ReaderParagraph para = item.getParagraphById(pos.mParaId);
	
				if(item.isEndOfContent(pos))
				{
					pos.mChapterId++;
					pos.mParaId = 0;
					pos.mLineId = 0;
				}
				else if(pos.mLineId == para.getLineCount() - 1)
				{
					pos.mParaId++;
					pos.mLineId = 0;
				}
				else
					pos.mLineId++;
	
				pos.mCharId = getLineByPos(pos).mLineStart;
				mSelectBar1.mPos.set(pos);
			}
	
			pos.set(mSelectBar2.mPos);
			line = getLineByPos(mSelectBar2.mPos);
	
			if(mSelectBar2.mPos.mCharId == line.mLineStart)
			{
				ReaderCoreData item = getChapterData(pos.mChapterId);
				if(item == null)
					return;
	
				ReaderParagraph para = getParagraphBreaked(item, pos.mParaId);
	
				if(item.isStartOfContent(pos))
				{
					pos.mChapterId--;
					item = getChapterData(pos.mChapterId);
					
					if(item == null)
						return;
					
					para = getParagraphBreaked(item, -1);
					pos.mParaId = item.getParagraphIdx(para);
					pos.mLineId = para.getLineCount() - 1;
				}
				else if(pos.mLineId == 0)
				{
					pos.mParaId--;
					para = getParagraphBreaked(item, pos.mParaId);
					pos.mLineId = para.getLineCount() - 1;
				}
				else
					pos.mLineId--;
	
				pos.mCharId = para.getLineById(pos.mLineId).mLineEnd;
				mSelectBar2.mPos.set(pos);
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Collects text from the start bar to the end bar paragraph by paragraph, skipping quan
	 * paragraphs. The first paragraph is read from the start bar, the last one up to the end bar,
	 * and a paragraph holding both from one to the other; paragraphs in between are taken whole.
	 * Returns an empty string outside select mode.
	 */
	public String getSelectContent()
	{
		if(!mView.isSelectMode())
			return "";
		
		long start = System.currentTimeMillis();
		
		StringBuilder sb = new StringBuilder();		
		ReaderSelectPos pos = new ReaderSelectPos(mSelectBar1.mPos);
		ReaderCoreData item = getChapterData(pos.mChapterId);
		ReaderParagraph para = item.getParagraphById(pos.mParaId);
					
		while(pos.mChapterId < mSelectBar2.mPos.mChapterId || (pos.mChapterId == mSelectBar2.mPos.mChapterId && pos.mParaId <= mSelectBar2.mPos.mParaId))
		{
			if(!para.isQuanParagraph())
			{
				if(pos.equals(mSelectBar1.mPos) && pos.mChapterId == mSelectBar2.mPos.mChapterId && pos.mParaId == mSelectBar2.mPos.mParaId)
					sb.append(para.getContent(pos.mCharId, mSelectBar2.mPos.mCharId - pos.mCharId));									
				else if(pos.equals(mSelectBar1.mPos))
					sb.append(para.getContent(pos.mCharId, para.mLength - pos.mCharId));									
				else
					if(pos.mChapterId == mSelectBar2.mPos.mChapterId && pos.mParaId == mSelectBar2.mPos.mParaId)
						sb.append(para.getContent(0, mSelectBar2.mPos.mCharId));									
					else
						sb.append(para.getContent(0, para.mLength));									
			}
						
			// When isLastParagraph is true for the next id, reading moves to paragraph 0 of the
			// next chapter, and stops if that chapter is not loaded.
			if(item.isLastParagraph(pos.mParaId + 1))
			{
				pos.mChapterId++;					
				item = getChapterData(pos.mChapterId);
				pos.mParaId = 0;

				if(item == null)
					break;
			}						
			else
				pos.mParaId++;
				
			para = item.getParagraphById(pos.mParaId);				
		}

		printLog("Reader", "getSelectContent cost:"+ (System.currentTimeMillis() - start) + ", str:"+sb.toString());
		return sb.toString();
	}
	
	public void exitSelectMode()
	{
		if(mView != null)
			mView.exitSelectMode();
	}

	/**
	 * Keeps one view per payment type, made on first request through the reader, which exposes it
	 * in mPV; paymentType must be 0 to 4 to fit mPVList. If creation yields null, nothing is
	 * stored, so the next call tries again.
	 */
	private IReaderPurchaseView getPurchaseView(int paymentType)
	{
		IReaderPurchaseView pv = null;
		if(mPVList.get(paymentType) == null)
		{         	
			mReader.createPurchaseView();

			pv = mReader.mPV;
			if(pv != null) 
			{
				pv.initLayout(paymentType);
				pv.prepareDrawingCache(mWidth);
				mPVList.set(paymentType, pv);
			}
		}
		else
			pv = mPVList.get(paymentType);
		
		return pv;
	}
	
	/**
	 * Reuses a pooled comment view when one is available; otherwise the reader creates one, sized
	 * to the text width.
	 */
	private IReaderCommentView getCommentView()
	{
		IReaderCommentView cv = mCVList.poll();
		
		if(cv == null)
		{
			mReader.createCommentView();

			cv = mReader.mCV;
			if(cv != null) 
			{
				cv.initLayout();
				cv.prepareDrawingCache(mVisualRect.width());
			}
		}
		
		return cv;
	}
	
	/**
	 * Returns one of the shared animation objects, not a new instance; mAlphaAnimation is never
	 * chosen here.
	 */
	public AnimationBase  createAnimation()
	{
		return mAnimationType == 1 ? mSlideAnimation : 
			  (mAnimationType == 2 ? mMoveAnimation :
			  (mAnimationType == 4 ? mBezierAnimation :
              (mSlideAnimation)));
	}


	/**
	 * Puts a chapter into its slot, growing the list when the id is past the end, and queues a
	 * split when splitable. An existing chapter is replaced only when its fake type is 1;
	 * otherwise only the split request applies. extra must be non-null, and missing int keys read
	 * as 0.
	 */
	public void  addChapterContent(String title, String content, int chapterId, int payment, boolean splitable, Bundle extra)
	{
		int price = extra.containsKey("Price") ? extra.getInt("Price"):0;
		int fakeType = extra.getInt("FakeType");
		int postCount = extra.getInt("QuanPostCount");
		String postName = extra.getString("QuanPostName");
		// Quan posting is enabled by the key's presence, whatever its value.
		boolean postEnable = extra.containsKey("QuanPostCount");
		boolean showFinishTips = extra.getBoolean("ShowFinishTips");

		// With getChapterNum() at 5 and chapterId 7, slots 5, 6 and 7 are added and the count
		// becomes 8.
		if(chapterId >= mTotalChapterNum)
		{
			printLog("Reader", "chapterId:"+chapterId + " is overflowstack");
			mChapterList.ensureCapacity(chapterId + 1);
			for(int j=mTotalChapterNum; j < chapterId + 1; j++)
				mChapterList.add(j, null);

			mTotalChapterNum = chapterId + 1;            
		}

		printLog("Reader", "addChapterContent chapterId:"+chapterId + ", quanEnable:"+postEnable+", title:"+title);
		ReaderCoreData item = mChapterList.get(chapterId);                
		if(item == null || item.mFakeType == 1)
		{
			item = new ReaderCoreData(this, mCore, "utf-8", payment);
			item.mId = chapterId;
			item.mFakeType = fakeType;
			
			// Paid chapters keep at most the first 200 characters as preview text.
			if(payment != 0)
				item.mInput = new ReaderInput(content.substring(0, Math.min(200, content.length())));
			else
				item.mInput = new ReaderInput(content);
			
			item.mEncoding = "utf-8";
			item.mTitle = title;				                                                    
				
			item.mQuanEnable = postEnable;
			item.mQuanPostCount = postCount;
			item.mQuanPostName = (postName != null && postName.length() > 0) ? postName : DEFAULT_POST_STRING; 
			item.mCommentView = getCommentView();
			
			if(mReader.NovelMode)
				item.mSkipWhiteSpace = true;				
		
			if(payment != 0)
			{
				item.getParagraphById(-1);
				item.mPurchaseView =  getPurchaseView(payment);
				item.mPrice = price;
				// Paid chapters end with a one-line paragraph marked as already broken; its ascent
				// is set to the purchase view image height, or 0 without an image.
				ReaderParagraph para = new ReaderParagraph();                        
				ReaderLine line = new ReaderLine();

				para.addLine(line);
				para.mBreaked = true;
				item.addParagraph(para);

				Bitmap bm = item.mPurchaseView.getDrawingCache();
				line.mAscent = bm == null ? 0 : bm.getHeight();
			}
			else 
			{
				printLog("Reader", "addChapterContent ShowFinishTips chapterId:"+chapterId + ", title:" + item.mTitle + ", ShowFinishTips:" + showFinishTips);
				item.mShowFinishTips = showFinishTips;
												
				if(extra.containsKey("ShowAD") && extra.getBoolean("ShowAD"))
				{
					item.mADEnable = true;	
					item.mADExposeUrl = extra.getString("ADExposeUrl");
					item.mADURL = extra.getString("ADURL");										
					item.mADContent = extra.getString("ADContent");
					item.mADDownload = extra.getBoolean("ADDownload");
				}
			
				
				if(extra.containsKey("CommentUsername1"))
				{						
					item.mComment1Enable = true;
					String username = extra.getString("CommentUsername1");
					// Names longer than 8 characters are cut to 8 and marked with an asterisk.
					item.mCommentUserName1 = username.length()>8? username.substring(0,8) + "*" : username;
					item.mCommentContent1 = extra.getString("CommentContent1");
				}			
			}
			
			mChapterList.set(chapterId, item);
		}

		if(splitable && !item.mPageSplited)                	
			mService.addTask(chapterId, 0, 0);		
	}

	/**
	 * A chapter counts as visible when it lies between the view's top and bottom chapter ids, or
	 * between the chapters of the two selection bars. With no position or view, or when the top id
	 * exceeds the bottom id, every chapter counts as visible, so callers keep it.
	 */
	public boolean checkVisible(int chapterId)
	{
		if(mCurrPos == null || mView == null)
			return true;

		int min = mView.getTopChapterId();
		int max = mView.getBottomChapterId();

		return min > max ||
			(chapterId >= min && chapterId <= max) ||
			(chapterId >= mSelectBar1.mPos.mChapterId && chapterId <= mSelectBar2.mPos.mChapterId);
	}

	/**
	 * Applies one bundle of updates. ReopenAs and CommentShow are checked first, then only one of
	 * TotalChapter, ChapterID or ClearCache. Exceptions are printed and end the update.
	 */
	public void updateNovelInfo(Bundle uinfo)
	{		
		try
		{
			// Moves the chapter being read to the id the reader now gives it: the old slot is
			// emptied, the data is stored at the new id, and every saved page start is relabelled
			// with that id.
			if(uinfo.containsKey("ReopenAs"))
			{
				int realChapterId = uinfo.getInt("ReopenAs");

				printLog("Reader", "updateNovelInfo ClearCache");

				if(mView == null)
					return;				
				
				ReaderPos pos = mView.getCurrPos();

				if(pos.mChapterId == realChapterId)
					return;	
				
				mService.cancelQueue();
				mService.stopCurrentTask();
				mUIHandler.removeMessages(CHAPTER_SPLITED);			
				
				ReaderCoreData item = getChapterData(pos.mChapterId);				

				mChapterList.set(pos.mChapterId, null);
				mChapterList.set(realChapterId, item);					
				
				item.mId = realChapterId;
				pos.mChapterId = realChapterId;
				
				if(item.mPageSplited)
				{
					for(Iterator<ReaderPos> it = item.mPageList.iterator(); it.hasNext();)
					{
						ReaderPos pos1 = it.next();
						pos1.mChapterId = realChapterId;
					}
				}
				
				mView.initPosition(pos);	

				// Paragraph and line come from mCurrPos, not from the view's position.
				mService.addTask(pos.mChapterId, mCurrPos.mParaId, mCurrPos.mLineId);
				// also split the neighbouring chapters
				mService.addTask(pos.mChapterId - 1, 0, 0);
				mService.addTask(pos.mChapterId + 1, 0, 0);
			}

			if(uinfo.containsKey("CommentShow"))
			{
				printLog("Reader", "updateNovelInfo CommentShow");
				
				boolean show = uinfo.getBoolean("CommentShow");
				if(show != mShowComment)
				{
					mShowComment = show;

					// Only hiding comments does any work; when comments are shown, the loop
					// condition stops it at once. For each split chapter, the last page start is
					// dropped and up to two are recomputed from the new last one.
					for(int i=1; !mShowComment && i < this.getChapterNum(); i++)
					{
						ReaderCoreData item = getChapterData(i);
						if(item != null)
						{
							item.mComment1Enable = false;
							if(!item.mPageSplited)
								continue;
								
							item.mPageList.remove(item.mPageList.size() - 1);	               				
							ReaderPos pos = item.mPageList.get(item.mPageList.size() -1);
							ReaderPos startPos = new ReaderPos(pos);
							ReaderPos endPos = findNextPageStart(startPos);

							if(!startPos.equals(endPos) && !item.isLastParagraph(endPos.mParaId))
								item.mPageList.add(endPos);
							else
								continue;

							startPos.set(endPos);
							endPos = findNextPageStart(startPos);

							if(!startPos.equals(endPos) && !item.isLastParagraph(endPos.mParaId))
							   item.mPageList.add(endPos);
						}
					}
				}
			}

			if(uinfo.containsKey("TotalChapter"))
			{                  
				int total = uinfo.getInt("TotalChapter");                
				updateTotalChapterNum(total);
			}
			else if(uinfo.containsKey("ChapterID"))
			{				
				int id = uinfo.getInt("ChapterID");

				if(uinfo.containsKey("Title"))	                	 
				{
					printLog("Reader", "updateNovelInfo updatate ChapterId:"+id);

					String title = uinfo.getString("Title");                	
					// The title becomes the first line of the content.
					String content = title + "\n" + uinfo.getString("Content");

					int chapterType = uinfo.containsKey("ChapterType") ? uinfo.getInt("ChapterType") : 0;

					printLog("Reader", "getContentByID id" + id + ", title:" + title + ", type:" + chapterType);

					ReaderCoreData item = getChapterData(id);
					
					// The range check comes after getChapterData, which already returns null out
					// of range. Visible chapters are only marked dirty, never replaced while on
					// screen; recycleChapter frees them later.
					if(id < 1 || id > (this.getChapterNum() - 1))
						return;
					
					if(item == null || checkVisible(id))
					{
						if(item != null)
							item.mIsDirty = true;
						return;
					}

					// Splitting is paused while the slot is replaced and resumed afterwards.
					mService.pauseTask();
					mUIHandler.removeMessages(CHAPTER_SPLITED);
					
					// An empty title clears the slot. A null title has already been turned into the
					// text "null" when the content was built above.
					if("".equals(title) || title == null)
					{
						if(item.mCommentView != null)
							mCVList.offer(item.mCommentView);
						mChapterList.set(id, null);
						
						if(mReader.mCacheSet.contains(id))
							mReader.mCacheSet.remove(id);
					}
					else
					{
						// The new chapter keeps the old one's comment view.
						IReaderCommentView pv = item.mCommentView;						
						ReaderCoreData item1 = new ReaderCoreData(this, mCore, "utf-8", chapterType);						
						
						item1.mId = id;
						item1.mFakeType = uinfo.getInt("FakeType");
						item1.mInput = new ReaderInput(content);
						item1.mCommentView = pv;
						item1.mEncoding = "utf-8";						
						item1.mTitle = title;
						mChapterList.set(id, item1);

						if(mReader.NovelMode)
							item1.mSkipWhiteSpace = true;
					
						if(uinfo.containsKey("QuanPostCount"))
						{
							String postName = uinfo.getString("QuanPostName");
							item1.mQuanEnable = true;
							item1.mQuanPostCount = uinfo.getInt("QuanPostCount");   
							item1.mQuanPostName = (postName != null && postName.length() > 0) ? postName : DEFAULT_POST_STRING;           
						}
						else
							item1.mQuanEnable = false;

						mService.addTask(id, 0, 0);
					}

					mService.resumeTask();
				}
				else
				{
					// Updates the post count, finish tips, ad and comment data of a loaded normal
					// chapter; then, if the chapter is already split, it tries to append one page
					// start after the current last one.
					printLog("TestTag", "UpdateNovelInfo Bundle:"+uinfo);
					ReaderCoreData item = getChapterData(id);
					
					if(item == null || item.isSpecialChapter())
						return;					
					
					if(uinfo.containsKey("QuanPostCount"))
                    {										
						printLog("Reader", "Update QuanPostCount chapterId:"+id + ", title:" + item.mTitle + ", bundle:" +uinfo + ", special:" + item.isSpecialChapter());                    	
						String postName = uinfo.getString("QuanPostName");
		
						item.mQuanPostCount = uinfo.getInt("QuanPostCount");   
						item.mQuanPostName = (postName != null && postName.length() > 0) ? postName : DEFAULT_POST_STRING;       
						item.mQuanEnable = true;
						printLog("Reader", "Update QuanPostCount chapterId:"+id+", title:"+item.mTitle+ ", bundle:"+uinfo +", QuanEnable:"+item.mQuanEnable);
                    }
						
                    if(uinfo.containsKey("ShowFinishTips") && uinfo.getBoolean("ShowFinishTips"))
					{
						printLog("Reader", "ShowFinishTips id:"+id);
						item.mShowFinishTips = true;
					}					

					if(uinfo.containsKey("ShowAD") && uinfo.getBoolean("ShowAD"))
					{	
						item.mADEnable = true;			
						item.mADExposeUrl = uinfo.getString("ADExposeUrl");
						item.mADURL = uinfo.getString("ADURL");						
						item.mADContent = uinfo.getString("ADContent");
						item.mADDownload = uinfo.getBoolean("ADDownload");
						printLog("AD", "URL:"+item.mADURL);
					}
					
					// A comment is taken only while comments are shown.
					if(uinfo.containsKey("CommentUsername1") && mShowComment)
					{
						item.mComment1Enable = true;
						String username = uinfo.getString("CommentUsername1");						
						item.mCommentUserName1 = username.length()>8? username.substring(0,8) + "*" : username;
						item.mCommentContent1 = uinfo.getString("CommentContent1");
					}
					
					if(item.isNeedCommentView())
						item.enableCommentView();					
					else
						item.disableCommentView();

					if(item.mPageSplited)
					{						
						ReaderPos pos = item.mPageList.get(item.mPageList.size() -1);
						ReaderPos startPos = new ReaderPos(pos);
						ReaderPos endPos = findNextPageStart(startPos);

						if(!startPos.equals(endPos) && !item.isLastParagraph(endPos.mParaId))
						{
							item.mPageList.add(endPos);
						}
					}
					refresh();
				}           
			}
			else if(uinfo.containsKey("ClearCache"))
			{   
				printLog("Reader", "updateNovelInfo ClearCache");
				//pause curr task
				mService.pauseTask();
				mUIHandler.removeMessages(CHAPTER_SPLITED);
				
				for(int i=1; i < this.getChapterNum(); i++)
				{
					ReaderCoreData item = getChapterData(i);					
					if(item != null) 
					{
						if(checkVisible(i))
						{
							item.mIsDirty = true;
						}
						else
						{
							mChapterList.set(i, null);
							if(mReader.mCacheSet.contains(i))
								mReader.mCacheSet.remove(i);
						}
					}
				}
			
				mService.resumeTask();
			}
		}
		catch(Throwable ex)                
		{
			ex.printStackTrace();
		}
	}

	/**
	 * A new total equal to getChapterNum() - 1 matches neither branch and changes nothing.
	 */
	public void updateTotalChapterNum(int totalChapterNum)
	{
		printLog("Reader", "updateNovelInfo before new:" + totalChapterNum + ",total:"+ mTotalChapterNum);

		// Shrinking walks down from the top chapter and stops at the first visible one, so
		// chapters on screen or inside the selection are never dropped. mTmpTotalChapterNum keeps
		// the target so recycleChapter can finish the shrink later.
		if(totalChapterNum < mTotalChapterNum - 1)                
		{
			mService.pauseTask();
			mUIHandler.removeMessages(CHAPTER_SPLITED);
			
			// With a count of 11 and a new total of 7, chapter 10 is nulled if hidden; if chapter
			// 9 is visible, the walk stops with the count at 10 and leaves the target 8 for
			// recycleChapter. Slots are nulled, not removed, so the list size stays the same.
			for(int i = mTotalChapterNum - 1; i >= totalChapterNum; i--)
			{
				mTotalChapterNum = i + 1;
				
				if(checkVisible(i))
					break;

				mChapterList.set(i, null);				
			}		
			
			mTmpTotalChapterNum = totalChapterNum + 1;
			
			mService.resumeTask();
		}
		else if(totalChapterNum + 1 > mTotalChapterNum)                
		{
			// Growing from a count of 5 to a total of 7 adds slots 5, 6 and 7 and sets the count
			// to 8.
			mChapterList.ensureCapacity(totalChapterNum + 1);

			for(int i=mTotalChapterNum; i < totalChapterNum + 1; i++)
				mChapterList.add(i, null);

			mTotalChapterNum = totalChapterNum + 1;
		}

		printLog("Reader", "updateNovelInfo after total:" + mTotalChapterNum);
	}

	/**
	 * In novel mode, frees chapters that are dirty or more than one chapter from the top visible
	 * chapter, unless they are visible; their comment views go back to the pool and the reader's
	 * cache set forgets them. It then continues any shrink left by updateTotalChapterNum, walking
	 * down from the top and stopping at the first visible chapter. Splitting is paused throughout.
	 */
	public void recycleChapter()
	{		
		if(!mReader.NovelMode || mView == null || mView.getCurrPos() == null)
			return;

		int currChapter = mView.getTopChapterId();
		printLog("Reader", "recycleChapter currChapter:"+currChapter);

		mService.pauseTask();

		for(int i=1; i < getChapterNum(); i++)
		{
			ReaderCoreData item = getChapterData(i);
			if(item == null)
				continue;

			// With the top chapter at 10, chapters 9, 10 and 11 are kept unless dirty, while 8 and
			// 12 are freed when not visible.
			if((item.mIsDirty || i < (currChapter -1) || i > (currChapter + 1)) && !checkVisible(i))
			{
				printLog("Reader", "recycleChapter id:"+i + ", dirty:" + item.mIsDirty + ", topCID:" + currChapter + ", bottomCID" + mView.getBottomChapterId());

				if(item.mCommentView != null)
					mCVList.offer(item.mCommentView);
				
				mChapterList.set(i, null);

				if(mReader.mCacheSet.contains(i))
					mReader.mCacheSet.remove(i);
			}
		}						
			
		if(mTmpTotalChapterNum < mTotalChapterNum && mTmpTotalChapterNum > 0)                
		{		
			for(int i = mTotalChapterNum - 1; i >= mTmpTotalChapterNum - 1; i--)
			{
				mTotalChapterNum = i + 1;
				
				if(checkVisible(i))
					break;								
					
				printLog("Reader", "recycleChapter id:"+i + ", mTmpTotalChapterNum < mTotalChapterNum");	

				ReaderCoreData item = mChapterList.get(i);
				if(item != null && item.mCommentView != null)
					mCVList.offer(item.mCommentView);
					
				mChapterList.set(i, null);				
			}
		}
		
		mService.resumeTask();
	}

	public int getChapterNum()
	{
		return mTotalChapterNum;
	}

	/**
	 * Passes the display notice on only once per open; later split messages do nothing here.
	 */
	public void notifyCanDisplay()
	{
		if(mNotifyCanDisplay)
		{
			mReader.notifyCanDisplay();
			mNotifyCanDisplay =false;
		}	
	}

	/**
	 * Paragraph 0 in novel mode is the chapter title. Special paragraphs use the special style,
	 * and everything else uses the body style.
	 */
	public ReaderLayoutConfig getLayoutConfig(int paraId, ReaderParagraph para)
	{     	
		if(paraId == 0 && mReader.NovelMode)					
			return mStyleManager.getTitleLC();	
		else if(para.isSpecialParagraph())
			return mStyleManager.getSpecialNORMALLC();
		
		return mStyleManager.getNormalLC();
	}

	/**
	 * Extra spacing in pixels for each special paragraph type, from fixed dp values; unknown types
	 * get 0.
	 */
	public int getSpecialGap(int type)
	{
		int gap = 0;
		
		switch(type)
		{
			case ReaderParagraph.SPECIAL_LINE1:
				gap = mReader.DP2Pixel(68);
			break;
		
			case ReaderParagraph.SPECIAL_COMMENT1:
				gap = mReader.DP2Pixel(15);
			break;
			
			case ReaderParagraph.SPECIAL_COMMENT2:
				gap = mReader.DP2Pixel(13);
			break;
			
			case ReaderParagraph.SPECIAL_QUAN:
				gap = mReader.DP2Pixel(15);
			break;
			
			case ReaderParagraph.SPECIAL_LINE2:
				gap = mReader.DP2Pixel(15);
			break;
			
			case ReaderParagraph.SPECIAL_AD:
				gap = mReader.DP2Pixel(15);
			break;
			
			case ReaderParagraph.SPECIAL_FINISHTIPS:
				gap = mReader.DP2Pixel(50);
			break;
			
			case ReaderParagraph.SPECIAL_COMMENT:
				gap = mReader.DP2Pixel(68);
			break;
		}
		
		return gap;
	}

	/**
	 * Auto page turning runs only in scroll mode; elsewhere the call is ignored.
	 */
	public void  startAutoTurnPage(int speed)
	{
		if(!mScrollMode)
			return;
		
		 mView.startAutoTurnPage();
		 mView.setAutoTurnPageSpeed(speed);
	}

	public void setAutoTurnPageSpeed(int speed)
	{
		mView.setAutoTurnPageSpeed(speed);
	}

	public void stopAutoTurnPage()
	{
		mView.stopAutoTurnPage();
	}
	
	public void getTTSContent(int chapterId, int limit, Object callback)
	{
		mView.getTTSContent(chapterId, limit, 10, callback);		
	}

    public void setHighlightParagraph(int chapterId, int paragraphId)
	{
		mView.setHighlightParagraph(chapterId, paragraphId);
		mView.refresh();
	}

	/**
	 * Averages the red, green and blue channels over a w-by-h window centered in the bitmap and
	 * returns an opaque color, ignoring alpha. w and h must be positive and no larger than the
	 * bitmap. For a 2x1 window holding 0xFF204060 and 0xFF406080, red sums to 0x600000, which
	 * divided by 2 and shifted right by 16 gives 0x30, so the result is rgb(0x30, 0x50, 0x70).
	 */
	public int getColorFromBitmap(Bitmap adPic, int w, int h)
	{	
		long[] totalC = {0x000000, 0x0000, 0x00} ;

		for(int i=0; i<w; i++)
		{
			for(int j=0; j<h; j++)
			{
				int c = adPic.getPixel((adPic.getWidth() - w )/2 + i, (adPic.getHeight() - h )/2 + j);
				totalC[0] += c & 0xFF0000;
				totalC[1] += c & 0xFF00;
				totalC[2] += c & 0xFF;						
			}
		}

		return Color.rgb((int)((totalC[0]/(w*h)) >> 16 & 0xFF), (int)((totalC[1]/(w*h)) >> 8 & 0xFF), (int)((totalC[2]/(w*h)) & 0xFF));
	}
	
	/**
	 * Opens a novel at chapterId with its text given as a string. The list is reset to
	 * totalChapter + 1 null slots, the chapter is added without splitting, and the saved position
	 * is restored when requested. Only then is the view attached and splitting queued for the
	 * chapter and its neighbours. Always returns 0.
	 */
	public int openStringContent(String  title, String content, int chapterId, int totalChapter,int payment, Bundle extra)
	{
		printLog("Reader", "openStringContent title:"+title+", chapterId:"+chapterId + ", total:" + totalChapter);
		
		mNotifyCanDisplay = true;
		
		clear();				
		
		mStyleManager.getNormalLC().mIsNovelMode = true;
		mStyleManager.getTitleLC().mIsNovelMode = false;	

		mChapterList.ensureCapacity(totalChapter + 1);

		for(int i=0; i<totalChapter+1; i++)
			mChapterList.add(i, null);

		mTotalChapterNum = totalChapter + 1;
		addChapterContent(title, content, chapterId, payment, false, extra);

		ReaderCoreData item = mChapterList.get(chapterId);
		mCurrPos = new ReaderPos(chapterId, 0, 0);

		// Paid chapters always open at their start.
		if(payment != 0)
			mReader.mSetPosition = false;

		if(mReader.mSetPosition)
		{
			long offset = 0;
			int paraId = 0;
			ReaderParagraph para = null;
	
			// Finds the paragraph containing the saved character offset mPosition, breaking
			// paragraphs on the way, then the first line ending after it. With lengths 100 and 50
			// and mPosition 130, paragraph 1 matches at character 30, and the chosen line is the
			// first with mLineEnd above 30.
			while(offset <= mReader.mPosition && !item.isLastParagraph(paraId))
			{
				para = getParagraphBreaked(item, paraId);
				
				if(offset <= mReader.mPosition && para.mLength + offset  > mReader.mPosition)
				{
					long charId = mReader.mPosition - offset;
					mCurrPos.mParaId = paraId;
					
					for(int i=0; i < para.getLineCount(); i++)
					{
						if(para.getLineById(i).mLineEnd > charId)
						{
							mCurrPos.mLineId = i;
							break;
						}
					}
				}
				
				offset += para.mLength;
				paraId++;
			}
					
			mReader.mSetPosition = false;
		}
		else
		{
			// Without a saved position, only the first paragraph is broken before the view is set
			// up.
			getParagraphBreaked(item, 0);
		}
		
		openComplete = true;
		mView = mScrollMode? mLinearView : mPageView;
		mRootView.addView((View)mView);

		mView.initPosition(mCurrPos);	
		refresh();	

		mService.addTask(mCurrPos.mChapterId, mCurrPos.mParaId, mCurrPos.mLineId);
		// also split the neighbouring chapters
		mService.addTask(mCurrPos.mChapterId - 1, 0, 0);
		mService.addTask(mCurrPos.mChapterId + 1, 0, 0);
		return  0;
	}
	
	/**
	 * Opens a whole text file as a single chapter with id 1. Returns -8 when the encoding cannot
	 * be detected or the file is missing, -9 for other failures while creating the chapter, and 0
	 * on success.
	 */
	public int  openFile(String fileName, String title)
	{       
		int ret = 0;
		printLog("Reader", "openFile");
			
		openComplete = false;
			
		mNotifyCanDisplay = true;
			
		clear();
	
		mStyleManager.getNormalLC().mIsNovelMode = false;
		mStyleManager.getTitleLC().mIsNovelMode = false;		

		mChapterList.ensureCapacity(1 + 1);
		mChapterList.add(0, null);		
		mChapterList.add(1, null);

		String encoding  = MTTReader.detectEncoding(fileName);				

		if(encoding == null)
		{
			ret = -8;					
		}
		else
		{
			try
			{
				mTotalChapterNum = 2;

				ReaderCoreData newCD = new ReaderCoreData(this, mCore, encoding, 0);                

				newCD.mInput = new ReaderInput(new File(fileName));
				mChapterList.set(1, newCD);                
				newCD.mEncoding = encoding;
				newCD.mTitle = title;
			}
			catch(FileNotFoundException ex)
			{
				ex.printStackTrace();
				return -8;
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
				return -9;
			}

			ReaderCoreData rcd = mChapterList.get(1);
			mCurrPos = new ReaderPos(1, 0, 0);
			
			if(ENABLE_CACHE)
			{
				printLog("Reader", "ENABLE_CACHE");
			}
			else
			{
				printLog("Reader", "DISABLE_CACHE");
				if(mReader.mSetPosition)
				{
					long offset = 0;
					int paraId = 0;
					ReaderParagraph para = null;
	
					while(offset <= mReader.mPosition && !rcd.isLastParagraph(paraId))
					{
						para = getParagraphBreaked(rcd, paraId);
						
						if(offset <= mReader.mPosition && para.mLength + offset  > mReader.mPosition)
						{
							long charId = mReader.mPosition - offset;
							mCurrPos.mParaId = paraId;
							
							for(int i=0; i < para.getLineCount(); i++)
							{
								if(para.getLineById(i).mLineEnd > charId)
								{
									mCurrPos.mLineId = i;
									break;
								}
							}
						}
						
						offset += para.mLength;
						paraId++;
					}
							
					mReader.mSetPosition = false;
				}
				else
				{
					getParagraphBreaked(rcd, 0);
				}
			}
			
			openComplete = true;
			mView = mScrollMode? mLinearView : mPageView;
			mRootView.addView((View)mView);
			mView.initPosition(mCurrPos);	
			// Only page mode queues a split for the opened chapter here.
			if(!mScrollMode)
				mService.addTask(mCurrPos.mChapterId, mCurrPos.mParaId, mCurrPos.mLineId);
			
			refresh();
		}

		return  ret;
	}
}
