/*
 * Renders a paginated reading page as an Android View and turns pages in response to touch, direct
 * calls and an auto-reading scan. Touch events drive a three-state machine (normal, drag, select).
 * Drags, flings and nextPage/prevPage call prepareNextPage or preparePrevPage, which render the
 * target page into mNextBitmap or mPrevBitmap through drawPageForward; an AnimationBase from the
 * controller then animates between the three page bitmaps. onDraw runs the animation frame by
 * frame and, once it reports stopped, animationFinish commits mNextPos or mPrevPos into the
 * controller's shared mCurrPos, swaps the bitmaps and sends page and chapter notifications.
 * createBitmap must run before any bitmap rendering, because it is the only place mCanvas is
 * created. When a neighbouring chapter is still loading, the prepare methods record a pending turn
 * that refresh retries.
 */
package com.tencent.mttreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReaderCommentView;
import com.tencent.mttreader.Animation.AnimationAlpha;
import com.tencent.mttreader.Animation.AnimationBase;
import com.tencent.mttreader.Animation.AnimationBase.DIRECTION;
import com.tencent.mttreader.Animation.AnimationScan;

import java.util.ArrayList;

/**
 * The view keeps no position of its own: the static page it draws is mController.mCurrPos, and
 * getCurrPos returns that same object, so anything that sets it moves the view.
 */
public class ReaderPageView extends View implements IReaderView {	
	/**
	 * Chapter whose purchase view is active. While it is non-null, a down event is first offered
	 * to its touchHandle. showPurchaseView sets it only when it is null and the current chapter is
	 * special, and hidePurchaseView clears it.
	 */
	private ReaderCoreData mCurrentPVRCD;
	
	/**
	 * Page-turn animation in progress, or null when idle. nextPage and prevPage start a new turn
	 * only while this is null or an AnimationAlpha; onDraw clears it after animationFinish.
	 */
	private AnimationBase mAnimation;
	
	/**
	 * Down coordinates are used for the slop test, for long-press selection and as the reported
	 * tap point; the last coordinates serve only the manual scroll during auto reading.
	 */
	private int mDownMotionX;
	private int mDownMotionY;
	private int mLastMotionX;
	private int mLastMotionY;	
	/**
	 * Set as soon as a second pointer appears and cleared when the final pointer lifts or on
	 * cancel; while set, a lift is not reported as a tap.
	 */
	private boolean multiTouch = false;
	
	private final int STATE_NORMAL = 0;
	private final int STATE_DRAG = 1;
	private final int STATE_SELECT = 2;
	/**
	 * NORMAL becomes DRAG once a move passes the touch slop, and SELECT when a long press enters
	 * selection; lift or cancel returns a drag to NORMAL.
	 */
	private int mState;
	
	private ReaderController mController;
	private int mTouchSlop;
	/**
	 * Both fling velocities stay 0 when no ViewConfiguration is available.
	 */
	private int mMinimumVelocity;
	private int mMaximumVelocity;
	private int mLongPressTimeout = 500;
	/**
	 * Obtained lazily on the first down or drag move and recycled at the end of every gesture, so
	 * each gesture measures fresh velocity.
	 */
	private VelocityTracker mVelocityTracker = null;
	
	//自动阅读状态
	private AnimationScan mScanAnimation;
	/**
	 * Start positions of the pages rendered into mNextBitmap and mPrevBitmap. animationFinish
	 * copies the one matching the finished direction into mCurrPos and then nulls it; auto reading
	 * uses mNextPos the same way.
	 */
	ReaderPos mNextPos = null;
	ReaderPos mPrevPos = null;
	
	//当前页、下一页和上一页的位图
	private Bitmap mCurrBitmap;
	/**
	 * The three bitmaps are swapped rather than redrawn: after a forward turn the former current
	 * bitmap becomes mNextBitmap, so its content is stale until the next prepare renders into it.
	 */
	private Bitmap mNextBitmap;
	private Bitmap mPrevBitmap;
	
	/**
	 * One Canvas retargeted with setBitmap before each render, so the bitmap it draws into is
	 * whatever was set last.
	 */
	private Canvas mCanvas;
	private Rect mRect;
	
	private final int PENDING_NONE = 0;
	private final int PENDING_NEXTPAGE = 1;
	private final int PENDING_PREVPAGE = 2;
	/**
	 * Set by prepareNextPage or preparePrevPage when the neighbouring chapter is not loaded yet;
	 * refresh clears it and retries that turn.
	 */
	private int mPendingState = PENDING_NONE;
	//true 长按   false 短按
	boolean isLongPress = false;
	/**
	 * Chosen on a down in select mode by hit-testing bar 1 before bar 2; null means the gesture
	 * moves no bar.
	 */
	private ReaderSelectBar mCurrentBar;	//需要拖拽的mSelectbar
	/**
	 * True while the purchase view claimed the current gesture on down; moves and the lift are
	 * then routed to it and skip paging.
	 */
	private boolean mPVActive = false;
	private boolean mAutoPageTurn = false;
	
	private void printLog(String tag, String log) {
		mController.mReader.Log(tag, log);
	}
	
	public ReaderPageView(Context ctx, ReaderController controller) {
		super(ctx);
		mController = controller;
		mRect = new Rect();
		
		// Scaled values from the configuration match the display density; the static fallback
		// reads unscaled defaults.
		final ViewConfiguration configuration = ViewConfiguration
		.get(getContext());
		if (configuration != null) {
			mTouchSlop = configuration.getScaledTouchSlop();
			mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
			mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
			mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		} else {
			mTouchSlop = ViewConfiguration.getTouchSlop();
			mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
		}
		mAutoPageTurn = false;
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT,1));
	}
	
	
	/**
	 * Called on down and on each drag move, so a tracker recycled by an earlier gesture is
	 * replaced before use.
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

	@Override
	public void initPosition(ReaderPos pos) {
		if (mCurrentPVRCD != null) {
			hidePurchaseView();
		}

		// A copy is taken so the caller's position is never modified.
		ReaderPos nextPos = new ReaderPos(pos);
		ReaderCoreData crd = mController.getChapterData(nextPos.mChapterId);

		//这里要move到nextPos的所在位置才能显示出来
		if (crd != null) {

			//如果是收费章节,那么显示收费view
			if (crd.isSpecialChapter()) {
				// For a special chapter mCurrPos is left unchanged; only the purchase view is
				// activated.
				showPurchaseView();
			} else if (crd.mPageSplited) {
				int i = 0;
				while (i < crd.mPageList.size()) {
					if (crd.mPageList.get(i).lessThan(nextPos)
							|| crd.mPageList.get(i).equals(nextPos)) {
						mController.mCurrPos.set(crd.mPageList.get(i));
						i++;
					} else {
						break;
					}
				}
			} else {
				// Unsplit: the page starts at pos itself until the split snaps it to a page start.
				mController.mCurrPos.set(nextPos);
			}
		}
	}

	@Override
	public ReaderPos getCurrPos() {
		return mController.mCurrPos;
	}
	
	@Override
	public int getTopChapterId() {
		// A single page shows one chapter, so the top and bottom chapter ids are both read from
		// mCurrPos.
		return mController.mCurrPos.mChapterId;
	}

	@Override
	public int getBottomChapterId() {
		if (mController.mCurrPos != null) {
			return mController.mCurrPos.mChapterId;
		} else {
			return 0;
		}
	}
	
	@Override
	public void createBitmap(Bitmap[] bitmapNum){
		try {	
			mCurrBitmap = bitmapNum[0];
			mNextBitmap = bitmapNum[1];
			mPrevBitmap = bitmapNum[2];
			mCanvas = new Canvas();	
		} catch (Throwable e) {
			e.printStackTrace();
			mCurrBitmap = null;
			mNextBitmap = null;
			mPrevBitmap = null;
		}
	}

	@Override
	public void stopAnimation() {
		printLog("Reader", "stopAnimation");
		if (mAnimation != null) {
			mAnimation.terminate();
			mAnimation = null;
		}
	}

	@Override
	public void changeColorAnimated() {
		mCanvas.setBitmap(mNextBitmap);
		drawPageForward(mCanvas, mController.mCurrPos);
		
		{
			mAnimation = mController.mAlphaAnimation;
			mAnimation.setParameter(mCurrBitmap, mNextBitmap, mPrevBitmap, AnimationBase.DIRECTION.RTOL, true);
			mAnimation.StartAnimation();
		}
	}

	/**
	 * Set by nextPage when a turn is requested while another animation runs; animationFinish
	 * consumes it to send a page-change notification, and on a completed turn also the
	 * chapter-change notification.
	 */
	private boolean pendingChangePage = false;
	/**
	 * Position last reported through onNotifyChangePage, letting refresh skip a report for an
	 * unchanged position.
	 */
	private ReaderPos lastPos = new ReaderPos();
	
	/**
	 * Handles touches before the book has opened: it only tells a tap from a drag and never turns
	 * pages or schedules a long press.
	 */
	private void simpleOnTouchEvent(MotionEvent ev) {
		int act = ev.getAction();
		int y;
		int x;
		int deltaY;
		int deltaX;
		final int numPointer = ev.getPointerCount();
		if (numPointer > 1)
			multiTouch = true;

		switch (act & MotionEvent.ACTION_MASK) {
		// 落下
		case MotionEvent.ACTION_DOWN: {
			mDownMotionY = (int) ev.getY();
			mDownMotionX = (int) ev.getX();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			y = (int) ev.getY();
			x = (int) ev.getX();
			deltaY = mDownMotionY - y;
			deltaX = mDownMotionX - x;
			// With a slop of 16, a vertical move needs at least 16 px but a horizontal one only
			// more than 8 px to count as a drag.
			if (mState == STATE_NORMAL) {
				// 水平方向的阈值减半
				if (Math.abs(deltaY) >= mTouchSlop
						|| Math.abs(deltaX) > (mTouchSlop / 2)) {
					mState = STATE_DRAG;
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP: { 
			if(mState == STATE_DRAG ){
				mState = STATE_NORMAL;
			}
			else if (!multiTouch) {
				// The tap is reported at the down point, not the lift point.
				onSingleTap(mDownMotionX, mDownMotionY, 0, "", false);
			}
			// On the final lift the pointer count is 1, which ends the multi-touch suppression.
			if (ev.getPointerCount() == 1)
				multiTouch = false;

			break;
		}	
		case MotionEvent.ACTION_CANCEL:
			mState = STATE_NORMAL;
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Until the controller finishes opening, nothing has been laid out to page through or
		// select.
		if (!mController.openComplete) {
			simpleOnTouchEvent(ev);
			return true;
		}
		
		int act = ev.getAction();
		int y;
		int x;
		int deltaY;
		int deltaX;
		final int numPointer = ev.getPointerCount();
		if (numPointer > 1) {
			multiTouch = true;
			mHandler.removeCallbacks(mLongPressed);		// 多次触摸时需要移除长按监听器
		}
		
		switch (act & MotionEvent.ACTION_MASK) {
			// 落下
			case MotionEvent.ACTION_DOWN: {
				mDownMotionY = (int) ev.getY();
				mDownMotionX = (int) ev.getX();
				mLastMotionY = (int) ev.getY();
				mLastMotionX = (int) ev.getX();
				initVelocityTrackerIfNotExists();
				mVelocityTracker.addMovement(ev);
				// The selection menu is hidden for the whole gesture and shown again on lift if
				// selection is still active.
				if (mState == STATE_SELECT) {
					hideSelectMenu();	//此时不需要显示弹框
					if (mController.mSelectBar1.isInBarRect(mDownMotionX, mDownMotionY)) {
						mCurrentBar = mController.mSelectBar1;
					} else if (mController.mSelectBar2.isInBarRect(mDownMotionX, mDownMotionY)) {
						mCurrentBar = mController.mSelectBar2;
					} else {
						mCurrentBar = null;
					}
				}
				
				// A touch during a running turn completes it at once; animationFinish must run
				// before terminate and nulling, because it reads the animation's mode and
				// direction to decide what to commit.
				if (mAnimation != null) {
					animationFinish();
					mAnimation.terminate();
					mAnimation = null;
					postInvalidate();
				}				
				
				// In auto reading a down only pauses the scan, skipping long-press scheduling and
				// the purchase view; the lift resumes it.
				if (mAutoPageTurn) {
					mScanAnimation.pause();
					break;
				}
				
				// The long press is cancelled by a move past the slop, a lift, a second pointer or
				// a cancel, so it fires only for a still finger.
				if (mState == STATE_NORMAL && !mController.mReader.isToolBarShow()) {					
					mHandler.postDelayed(mLongPressed, mLongPressTimeout);
				}
				if (mCurrentPVRCD != null && !mController.mReader.isToolBarShow()) {

					// The purchase view's return value decides whether it owns the rest of the
					// gesture.
					mPVActive = mCurrentPVRCD.touchHandle((int) ev.getX(), (int) ev.getY(), ev.getAction() & MotionEvent.ACTION_MASK);
				    postInvalidate();
				}
				
				break;
			}
			case MotionEvent.ACTION_UP: {
				//如果有购买按钮在上面,那么释放购买按钮
				if (mPVActive && !mController.mReader.isToolBarShow()) {
					if (mCurrentPVRCD != null) {
						mCurrentPVRCD.touchHandle((int) ev.getX(), (int) ev.getY(), ev.getAction() & MotionEvent.ACTION_MASK);	
					}
					mHandler.removeCallbacks(mLongPressed);					
					
					mPVActive = false;
					postInvalidate();
					break;
				} else {
					if (mState == STATE_DRAG) {
						// 确定速度
						VelocityTracker vt = mVelocityTracker;
						// Velocity is measured in pixels per second (1000 ms units) and capped at
						// mMaximumVelocity.
						vt.computeCurrentVelocity(1000, mMaximumVelocity);
						int fVelocityX = 0;
						try {
							fVelocityX = (int) vt.getXVelocity();
						} catch (Throwable e) {

						}
						
						if (mAnimation != null) {
							int absFvel = Math.abs(fVelocityX);
							// A release below the minimum fling speed still goes to the animation,
							// but with velocity 0.
							if (absFvel <= mMinimumVelocity) {	//未达到最小滑动速度，仍然要处理
								fVelocityX = 0;
							}
							mAnimation.scrollRelease((int) ev.getX(), (int) ev.getY(), fVelocityX);
							mAnimation.forceScroll();
						} else if (mAutoPageTurn) {
							mScanAnimation.resume();
						} else if (Math.abs(fVelocityX) > mMinimumVelocity) {	
							mController.mReader.notifyStartTurnPage();
							if (fVelocityX > 0) {
								prevPage();
							} else {
								nextPage();
							}
						}
						mState = STATE_NORMAL;
					}else if(!multiTouch && mState != STATE_SELECT){
						if (mAutoPageTurn) {
							mScanAnimation.resume();
							onSingleTap(mDownMotionX, mDownMotionY, 0, "", false);
						} else {
							
							mHandler.removeCallbacks(mLongPressed);
							ReaderSelectPos spos = mController.findSelectPos(mDownMotionX, mDownMotionY, true);
							if (spos != null) {
								ReaderLine line = mController.getLineByPos(spos);
								// Taps on a comment line go to the chapter's comment view in
								// line-local coordinates: x is measured from the line's first
								// character position, and because mPageYPos is the baseline (top
								// plus ascent), subtracting it and adding mAscent gives y from the
								// line's top. The comment view's result becomes the tap type.
								if (line != null && line.mParagraph.getSpecialType() == ReaderParagraph.SPECIAL_COMMENT) {
									ReaderCoreData crd = mController.getChapterData(spos.mChapterId);
									IReaderCommentView commentView = crd.mCommentView;
									int ret = commentView.touchHandle(
													(int)(ev.getX() - line.mLineXPos[0]), 
													(int)(ev.getY() - line.mPageYPos + line.mAscent), 
													ev.getAction());
									onSingleTap(mDownMotionX, mDownMotionY, ret, crd.mADURL, crd.mADDownload);
								} else {
									onSingleTap(mDownMotionX, mDownMotionY, 0, "", false);
								}
							} else {
								onSingleTap(mDownMotionX, mDownMotionY, 0, "", false);
							}
						}					
					} else if (mState == STATE_SELECT
							&& mCurrentBar == null && !isLongPress) {
						exitSelectMode();
					}
					
					// exitSelectMode has already set NORMAL, so the menu returns only while
					// selection remains active.
					if (mState == STATE_SELECT) {
						showSelectMenu();
					}
				}
				isLongPress = false;
				if (mVelocityTracker != null) {
					delVelocityTracker();
				}
				if (ev.getPointerCount() == 1)
					multiTouch = false;
	
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				y = (int) ev.getY();
				x = (int) ev.getX();
				deltaY = mDownMotionY - y;
				deltaX = mDownMotionX - x;
	
				// While the purchase view owns the gesture, moves never start a drag or page turn.
				if (mPVActive && !mController.mReader.isToolBarShow()) {
					if (mCurrentPVRCD != null) {
						mCurrentPVRCD.touchHandle((int) ev.getX(), (int) ev.getY(), ev.getAction() & MotionEvent.ACTION_MASK);
					}
					postInvalidate();
					break;
				}
				
				if (mState == STATE_NORMAL) {
					// Unlike simpleOnTouchEvent, the full slop applies in both directions here.
					if (Math.abs(deltaY) >= mTouchSlop || Math.abs(deltaX) > mTouchSlop) {
						mState = STATE_DRAG;
						mHandler.removeCallbacks(mLongPressed);
						if (!mAutoPageTurn) {
							mController.mReader.onScrollBegin(1);
	
							mController.mReader.notifyStartTurnPage();
							// deltaX is down minus current, so a positive value means the finger
							// moved left and the next page is targeted. The page is prepared
							// before hidePurchaseView, so the purchase view is hidden only when a
							// target page exists.
							if (deltaX > 0 && mNextBitmap != null) {
								mCanvas.setBitmap(mNextBitmap);
								ReaderPos next = prepareNextPage(mCanvas,
										mController.mCurrPos);
								if (next != null) {
									boolean purchaseViewHidden = hidePurchaseView();
									if (purchaseViewHidden) {
										// mCanvas points at mNextBitmap after prepareNextPage;
										// saveCurrentFrame retargets it to re-render the current
										// page into mCurrBitmap before the animation starts from
										// that bitmap.
										saveCurrentFrame();
									}
	
									mNextPos = next;
									mAnimation = mController.createAnimation();
	
									mAnimation.setParameter(mCurrBitmap,
											mNextBitmap, mPrevBitmap, DIRECTION.RTOL, false);
									mAnimation.StartAnimation();
									mAnimation.startScrolling(x, y);									
									postInvalidate();
								}
							} else if (deltaX < 0 && mPrevBitmap != null) {
								mCanvas.setBitmap(mPrevBitmap);
								ReaderPos prev = preparePrevPage(mCanvas,
										mController.mCurrPos);
								if (prev != null) {
									boolean purchaseViewHidden = hidePurchaseView();
									if (purchaseViewHidden) {
										saveCurrentFrame();
									}
									mPrevPos = prev;
									mAnimation = mController.createAnimation();
	
									mAnimation.setParameter(mPrevBitmap,
											mCurrBitmap, mNextBitmap, DIRECTION.LTOR, false);
									mAnimation.StartAnimation();
									mAnimation.startScrolling(x, y);									
									postInvalidate();
								}
							}
						}						
					}
				}
				if (mState == STATE_DRAG) {
					if (mAutoPageTurn) {
						// 手动触摸滚动页面
						mScanAnimation.scrollManual(y - mLastMotionY);
						mLastMotionY = (int) ev.getY();
						mLastMotionX = (int) ev.getX();
					} else {
						initVelocityTrackerIfNotExists();
						mVelocityTracker.addMovement(ev);
						
						boolean shouldScroll = true;
						
						// Reversing direction mid-drag, for animation types other than 4,
						// re-renders the opposite neighbour and retargets the running animation.
						// slx is the scroll start x minus current x, so a positive value means the
						// finger is now left of where scrolling began. When no page exists that
						// way, this move is not applied.
						if (mAnimation != null) {
							int sly = mAnimation.getStartY() - y;
							int slx = mAnimation.getStartX() - x;
							// 拖动中途改变方向时切换目标页
							if (mController.mAnimationType != 4
									&& slx > 0 && mAnimation.getDirection() == DIRECTION.LTOR
									&& (mNextBitmap != null)) {
								mCanvas.setBitmap(mNextBitmap);
								ReaderPos next = prepareNextPage(mCanvas,
										mController.mCurrPos);
								if (next != null) {
									mNextPos = next;										
									mAnimation.setParameter(mCurrBitmap,
											mNextBitmap, mPrevBitmap, DIRECTION.RTOL, false);			
								}
								else{
									shouldScroll = false;
								}
							} else if (mController.mAnimationType != 4
									&& slx < 0
									&& mAnimation.getDirection() == DIRECTION.RTOL
									&& (mPrevBitmap != null)) {
								mCanvas.setBitmap(mPrevBitmap);
								ReaderPos prev = preparePrevPage(mCanvas,
										mController.mCurrPos);
								if (prev != null) {
									mPrevPos = prev;
									mAnimation.setParameter(mPrevBitmap,
											mCurrBitmap, mNextBitmap, DIRECTION.LTOR, false);
								}
								else{
									shouldScroll = false;
								}
							}
							
							if(shouldScroll){
								mAnimation.scrollTo(x, y);
							}
						}
					}	
				}
				// The bar is dragged at y plus selectYOffset. Example: if bar 1 is dragged past
				// bar 2, the references are swapped so mSelectBar1 stays the earlier position;
				// landing exactly on the other bar restores the old position, so the two bars
				// never coincide.
				if(mState == STATE_SELECT && mCurrentBar != null){
					ReaderSelectPos spos = mController.findSelectPos(x, y + ReaderSelectBar.selectYOffset, false);
					if(spos != null){
						ReaderSelectPos oldPos = new ReaderSelectPos();
						oldPos.set(mCurrentBar.mPos);
						mCurrentBar.setCursorPos(spos);
						if(mController.mSelectBar1.mPos.equals(mController.mSelectBar2.mPos)){
							mCurrentBar.setCursorPos(oldPos);
						}
						else if(mController.mSelectBar2.mPos.lessThan(mController.mSelectBar1.mPos)){
							ReaderSelectBar temp = mController.mSelectBar1;
							mController.mSelectBar1 = mController.mSelectBar2;
							mController.mSelectBar2 = temp;
						}
						mController.checkSelectBarPos();
						postInvalidate();
					}
				}
				
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				// Cancel drops the gesture state and the pending long press; the animation is
				// terminated but stays in mAnimation, which onDraw checks on the next frame.
				mState = STATE_NORMAL;	
				mPVActive = false;
				multiTouch = false;
				mHandler.removeCallbacks(mLongPressed);
				if (mVelocityTracker != null) {
					delVelocityTracker();
				}
				if (mAnimation != null) {
					mAnimation.terminate();
				}
				break;
			}
			default:break;
		}
		return true;
	}
	
	private void onSingleTap(int x, int y, int type, String url, boolean bDownload) {
		// Taps are ignored while a page turn is still moving.
		if (mAnimation == null || mAnimation.AnimateStopped()) {
			if (type == 6 
					|| type == 4) {
				// Types 6 and 4 go to notifySpecialClicked only while the toolbar is hidden; with
				// the toolbar showing they fall through to an ordinary tap.
				if (!mController.mReader.isToolBarShow()) {// 工具栏未显示的状况下触发广告
					mController.mReader.notifySpecialClicked(type, url, bDownload);
					return;
				}
			}
			mController.mReader.onSingleTap(x, y);
		}	
	}
	
	@Override
	public void nextPage() {
		printLog("Reader", "nextPage");
		if (mState == STATE_SELECT) {
			exitSelectMode();
		}
		
		//跳转页面
		if (mCurrBitmap != null && mNextBitmap != null) {
			//正在翻页中
			if ((mAnimation == null || mAnimation instanceof AnimationAlpha) && !mAutoPageTurn) {
				mCanvas.setBitmap(mNextBitmap);
				ReaderPos next = prepareNextPage(mCanvas,
						mController.mCurrPos);
				if (next == null) {
					printLog("Reader", "nextPage exit pos==null");
					return;
				}

				boolean purchaseViewHidden = hidePurchaseView();
				if (purchaseViewHidden) {
					saveCurrentFrame();
				}
				
				mNextPos = next;
				mAnimation = mController.createAnimation();
				mAnimation.setParameter(mCurrBitmap, mNextBitmap, mPrevBitmap, DIRECTION.RTOL, true);				
				mAnimation.StartAnimation();
				// 此处要先行滑动
				mAnimation.startScrolling(mController.mWidth, mController.mHeight);
				mAnimation.scrollRelease(mController.mWidth, mController.mHeight, 0);				
			} else {
				pendingChangePage = true;
				return;
			}
		} else {
			ReaderPos next = prepareNextPage(null, mController.mCurrPos);
			if (next == null)
				return;
			mController.mCurrPos.set(next);
		}
		
		// Reached only when a next page was found, so a PENDING_NEXTPAGE set by a failed prepare
		// survives for refresh to retry.
		mPendingState = PENDING_NONE;
		postInvalidate();
		printLog("Reader", "nextPage end");
	}

	@Override
	public void prevPage() {
		if (mState == STATE_SELECT) {
			exitSelectMode();
		}
		if (mCurrBitmap != null && mPrevBitmap != null) {
			
			if ((mAnimation == null || mAnimation instanceof AnimationAlpha) && !mAutoPageTurn) {
				mCanvas.setBitmap(mPrevBitmap);
				ReaderPos prev = preparePrevPage(mCanvas,
						mController.mCurrPos);
				if (prev == null) {
					return;
				}

				boolean purchaseViewHidden = hidePurchaseView();
				if (purchaseViewHidden) {
					saveCurrentFrame();
				}
				
				mPrevPos = prev;				
				mAnimation = mController.createAnimation();				
				mAnimation.setParameter(mPrevBitmap, mCurrBitmap, mNextBitmap, DIRECTION.LTOR, true);
				mAnimation.StartAnimation();
				// 此处要先行滑动
				mAnimation.startScrolling(0,  mController.mHeight);
				mAnimation.scrollRelease(0,  mController.mHeight, 0);		
			} else {
				return;
			}
		} else {
			ReaderPos prev = preparePrevPage(null, mController.mCurrPos);
			if (prev == null)
				return;
			mController.mCurrPos.set(prev);
		}
		
		mPendingState = PENDING_NONE;
		postInvalidate();
	}

	private void animationFinish() {
		// chapterChanged starts true and is cleared when the committed position stays in the same
		// chapter or the direction is neither way.
		boolean chapterChanged = true;
		if (mAnimation == null || !(mAnimation instanceof AnimationAlpha)) {
			// In backward mode the turn was abandoned and mCurrPos is unchanged; only a deferred
			// page notification is sent.
			if (mAnimation.getMode() == AnimationBase.SCROLLMODE.AnimatedScrollingBackward) {
				// 动画回退，页面未改变，只补发挂起的页码通知
				if (pendingChangePage) {
					ReaderPos pos = getCurrPos();
					ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
					pendingChangePage = false;
					mController.mReader.onNotifyChangePage(pos.mChapterId, findCurrIdx(
							rcd, pos) + 1, rcd.mPageList.size());
				}
			} else {
				if (mAnimation.getDirection() == DIRECTION.LTOR) {
					// The chapter ids are compared before mCurrPos is overwritten, otherwise a
					// change could never be seen.
					if (mController.mCurrPos.mChapterId == mPrevPos.mChapterId) {
						chapterChanged = false;
					}
					mController.mCurrPos.set(mPrevPos);
					Bitmap bmp = mPrevBitmap;
					mPrevBitmap = mCurrBitmap;
					mCurrBitmap = bmp;
					mPrevPos = null;
				} else if (mAnimation.getDirection() == DIRECTION.RTOL) {
					if (mController.mCurrPos.mChapterId == mNextPos.mChapterId) {
						chapterChanged = false;
					}
					mController.mCurrPos.set(mNextPos);
					Bitmap bmp = mNextBitmap;
					mNextBitmap = mCurrBitmap;
					mCurrBitmap = bmp;
					mNextPos = null;
				} else {
					chapterChanged = false;
				}
				
				ReaderPos pos = getCurrPos();
				ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
				// The page number is 1-based. Example: when the position equals entry 2 of a
				// 10-entry page list, onNotifyChangePage gets (chapter, 3, 10); a position between
				// entries gives index -1 and reports page 0, and an unsplit chapter reports (0, 0,
				// 0).
				if (rcd != null && rcd.mPageSplited) {
					lastPos.set(pos);
					mController.mReader.onNotifyChangePage(pos.mChapterId, findCurrIdx(
							rcd, pos) + 1, rcd.mPageList.size());
				} else {
					mController.mReader.onNotifyChangePage(0, 0, 0);
				}
				
				// 章节切换后预加载相邻章节
				if (chapterChanged || pendingChangePage) {
					pendingChangePage = false;
					mController.mReader.notifyChapterChange(mController.mCurrPos.mChapterId);
					// Requests loading of the chapters on both sides of the new one so the next
					// turn in either direction can find its data.
					mController.mService.addTask(pos.mChapterId + 1, 0, 0);
					mController.mService.addTask(pos.mChapterId - 1, 0, 0);
				}
				if (chapterChanged) {
					mController.recycleChapter();
				}
			}
			showPurchaseView();
		}
	}

	/**
	 * Exact-match linear search; -1 when pos lies between page starts or when any exception, such
	 * as a null crd, is thrown.
	 */
	private int findCurrIdx(ReaderCoreData crd, ReaderPos pos) {
		try {
			for (int i = 0; i < crd.mPageList.size(); i++) {
				if (crd.mPageList.get(i).equals(pos)) {
					return i;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	private void drawAccessory(Canvas cvs, ReaderPos pos) {	
		ReaderCoreData crd = mController.getChapterData(pos.mChapterId);
		MTTReader reader = mController.mReader;
		Rect visualRect = mController.mVisualRect;
		int screenHeight = mController.mHeight;
		Paint lc = mController.mStyleManager.getTopbarLC().mPaint;
		
		try{
			if(crd.mTitle != null){
				// The title is shortened with an ellipsis to the visual rect width and drawn with
				// its baseline 25 dp from the top and left edges.
				String title = TextUtils.ellipsize(crd.mTitle, new TextPaint(lc), visualRect.width(), TextUtils.TruncateAt.END).toString();
				cvs.drawText(title, reader.DP2Pixel(25), reader.DP2Pixel(25), lc);
			}
		}catch(Throwable e){
			e.printStackTrace();
		}		
		
		if (crd.mPageSplited) {
			int currIndex = findCurrIdx(crd, pos) + 1;
			int total = crd.mPageList.size();
			// The "current/total" label is right-aligned to the visual rect and drawn 11 dp above
			// the bottom edge; its width is rounded by adding 0.5 before truncation.
			int wid = (int)(lc.measureText(currIndex + "/" + total) + 0.5F);
			cvs.drawText("" + currIndex + "/" + total,
					mController.mVisualRect.right - wid,
					mController.mHeight - reader.DP2Pixel(11), lc);
		}

		if (reader.AccessoryEnable) {
			if (reader.batteryBg != null) {
				// The battery fill spans (background width - 5) scaled by mBatteryPercent.
				// Example: a 30 px background with mBatteryPercent 0.5 ends the fill 12 px right
				// of the left edge.
				cvs.drawRect(
						visualRect.left + 1,
						screenHeight - reader.DP2Pixel(11)
								- reader.batteryBg.getHeight() + 1,
						(int) (visualRect.left + (reader.batteryBg.getWidth() - 5)
								* reader.mBatteryPercent),
						screenHeight - reader.DP2Pixel(11) - 1,lc);
				cvs.drawBitmap(reader.batteryBg, visualRect.left,
						screenHeight - reader.DP2Pixel(11)
								- reader.batteryBg.getHeight(), lc);
				cvs.drawText(reader.mTime, visualRect.left
						+ reader.batteryBg.getWidth() + reader.DP2Pixel(5),
						screenHeight - reader.DP2Pixel(11), lc);
			} else {
				cvs.drawText(reader.mTime, visualRect.left, screenHeight
						- reader.DP2Pixel(11), lc);

			}
		}
	}

	/**
	 * Lays out lines from pos downward, drawing each that fits, and returns the first line that
	 * did not fit, which is the next page's start. With a null canvas it only measures, which
	 * findNextPageStart and prepareNextPage use. It returns pos unchanged when chapter, paragraph
	 * or line data is missing.
	 */
	private ReaderPos drawPageForward(Canvas canvas, ReaderPos pos) {
		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		if (rcd != null) {
			
			Rect rect = mController.mVisualRect;
			
			int maxHeight = rect.bottom;
			if (rcd.isSpecialChapter()) {
				// Special chapters stop 400 dp above the screen bottom, but never above the visual
				// rect top.
				maxHeight = Math.max(rect.top, mController.mHeight - mController.mReader.DP2Pixel(400));
			}
		
			if (canvas != null) {			
				mController.drawBG(canvas, 0);
				drawAccessory(canvas, pos);
			}
			
			Bitmap bmpBuy = null;
			
			// 只绘制收费区域的背景扣费框
			if (rcd.isSpecialChapter() && rcd.mPurchaseView != null && canvas != null) {
				rcd.mPurchaseView.updateViewState(rcd.mPrice);
				// off screen bitmap
				if (rcd.mPurchaseView.getDrawingCache() != null) {
					bmpBuy = rcd.mPurchaseView.getDrawingCache();
					
					//那么最大位置应该是
					maxHeight = Math.min(maxHeight, 
							Math.max(rect.top, mController.mVisualRect.bottom - bmpBuy.getHeight()));
					
				}
			}
			
			float currentY = rect.top;
			
			//这里的pos只为记录当前位置，避免对pos的修改引起错误,
			//尤其收费界面存在时，pos仅是一个能让我们找到ReaderPos需要的信息
			ReaderPos newPos = new ReaderPos(pos);
			ReaderParagraph para = mController.getParagraphBreaked(rcd,
					newPos.mParaId);
			if (para != null) {
				if (para.getSpecialType() != ReaderParagraph.SPECIAL_NONE) {
					para.prepareSpecialContent();
					para = mController.getParagraphBreaked(rcd, newPos.mParaId);
				}
				
				ReaderLine line = para.getLineById(newPos.mLineId);
				if (line == null)
					return pos;
				float height = line.mAscent + line.mDescent;

				// 最后绘制的一行的底部位置
				float lastBottom = currentY;
				
				while (true) {
					// 画出该行
					if (currentY + height >= maxHeight) {
						break;
					}
					
					if (rcd.isSpecialChapter() && line.mParagraph == null) {
						break;
					}
					
					if (rcd.isSpecialChapter() && line.isSpecialLine()) {
						line.mGapAfterLine = 0;
					}
					
					// mPageYPos stores the baseline; selection rectangles and comment-line touches
					// read it later, so it reflects the most recent layout.
					line.mPageYPos = line.mAscent + currentY;
					mController.drawLine(canvas, newPos, para, line, currentY
							+ line.mAscent, this.mState == STATE_SELECT);

					currentY = currentY + height + line.mGapAfterLine;
					float lastGap = line.mGapAfterLine;
					lastBottom = currentY - line.mGapAfterLine;

					newPos.mLineId++;
					// When the chapter's last paragraph is reached, the loop stops with mParaId
					// past the end; prepareNextPage checks this with isLastParagraph to detect the
					// end of the chapter.
					if (newPos.mLineId == para.getLineCount()) {
						newPos.mParaId++;
						if (rcd.isLastParagraph(newPos.mParaId)) {
							break;
						}
						para = mController.getParagraphBreaked(rcd, newPos.mParaId);
						if (para.getSpecialType() != ReaderParagraph.SPECIAL_NONE) {
							para.prepareSpecialContent();
							para = mController.getParagraphBreaked(rcd,
									newPos.mParaId);
						}
						newPos.mLineId = 0;
					}
					
					line = para.getLineById(newPos.mLineId);
					height = line.mAscent + line.mDescent;
					
					// 特殊段落行距
					if (para.isSpecialParagraph()) {
						// A special paragraph replaces the previous line's gap with its own
						// spacing.
						currentY = currentY - lastGap + mController.getSpecialGap(para.getSpecialType());	//特殊段落间距单独设置
					}
				}
				
				int analyzeHeight = (int) Math.min(maxHeight, lastBottom);
				
				// 如果是收费章节
				if (rcd.isSpecialChapter()) {					
					rcd.mPageHeight = analyzeHeight;
					
					if (bmpBuy != null) {
						// 计算收费界面的左图标的位置
						int blank = mController.mVisualRect.bottom - analyzeHeight;
						int ltox = 0;
						// 适应居中
						int ltoy = analyzeHeight + (blank - bmpBuy.getHeight()) / 2;			
						rcd.setPVLayoutPosition(ltox, ltoy);
						canvas.drawBitmap(bmpBuy, 0, (float)analyzeHeight + (blank - bmpBuy.getHeight()) / 2, null);
					}
				}
				
				pos = newPos;
			}
		}
		return pos;
	}

	/**
	 * Measure-only layout: nothing is drawn, only the next page's start is returned.
	 */
	public ReaderPos findNextPageStart(ReaderPos from) {
		return drawPageForward(null, from);
	}

	/**
	 * 找到上一页的开始位置
	 * 
	 * @param from
	 * @return
	 */
	public ReaderPos findPrevPageStart(ReaderPos from) {
		// Walks backward line by line, adding each line's height plus gap, until the next line
		// would overflow the visual rect height, then steps forward one line because the last line
		// visited did not fit. Example: 60 px lines with 10 px gaps and a 1000 px rect stop at a
		// sum of 980, giving a page of 14 lines.
		ReaderPos start = null;
		ReaderCoreData rcd = mController.getChapterData(from.mChapterId);

		// 第一页直接返回from
		if (rcd.isStartOfContent(from)) {
			start = from;
		}else{
			//如果是特殊章节,默认打开到第一页
			if(rcd.isSpecialChapter()){
				return new ReaderPos(from.mChapterId, 0, 0);
			}else{
				start = new ReaderPos(from);
				ReaderParagraph startPara = null;
				ReaderLine startLine = null;
				if (start.mLineId > 0) {
					start.mLineId--;
					startPara = mController.getParagraphBreaked(rcd, start.mParaId);
					startLine = startPara.getLineById(start.mLineId);
					
				} else if (start.mParaId > 0) {
					start.mParaId--;
					startPara = mController.getParagraphBreaked(rcd, start.mParaId);					
					start.mLineId = startPara.getLineCount() - 1;
					startLine = startPara.getLineById(start.mLineId);
				}

				if (startLine != null) {
					//精确算法
					float height = startLine.mAscent + startLine.mDescent;
					float sumHeight = 0;
					
					while (true) {
						if (sumHeight + height >= mController.mVisualRect.height()) {
							break;
						}
						
						sumHeight += height + startLine.mGapAfterLine;
						
						if (start.mLineId > 0) {
							start.mLineId--;
							startPara = mController.getParagraphBreaked(rcd, start.mParaId);
							startLine = startPara.getLineById(start.mLineId);
							
						} else if (start.mParaId > 0) {
							start.mParaId--;
							startPara = mController.getParagraphBreaked(rcd, start.mParaId);					
							start.mLineId = startPara.getLineCount() - 1;
							startLine = startPara.getLineById(start.mLineId);
						} else {
							break;
						}
						height = startLine.mAscent + startLine.mDescent;
					}
					
					// Reaching the very first line of the chapter returns it directly, with no
					// forward step.
					if (start.mLineId == 0 && start.mParaId == 0) {
						return start;
					}
					
					if (start.mLineId < startPara.getLineCount() -1) {
						start.mLineId++;
					} else {
						// Stepping past a paragraph's last line moves to the next paragraph only
						// if that is not the end-of-chapter marker.
						if (!rcd.isLastParagraph(start.mParaId + 1)) {
							start.mParaId++;
							start.mLineId = 0;
						}
					}
					
				} else {
					start = from;
				}
			}
			
		}
		
		return start;
	}

	public ReaderPos prepareNextPage(Canvas cvs, ReaderPos pos) {
		// 上一页社区信息页的到的pos有可能是空
		ReaderPos nextPos = null;
		//开始画当前页
		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		if (rcd == null)
			return nextPos;
		ReaderPos startNext;
		// In a split chapter the next start comes from the page list: the entry after an exact
		// match, or the first entry after a position lying between entries; the last page yields
		// null, which leads to the next chapter.
		if (rcd.mPageSplited) {
			int currIndex = findCurrIdx(rcd, pos);
			if (currIndex > -1) {
				if (currIndex < rcd.mPageList.size() - 1) { // 不是最后一页
					currIndex++;				
					startNext = new ReaderPos(rcd.mPageList.get(currIndex));
				} else { // 是最后一页
					startNext = null;
				}
			} else {
				ReaderPos temp = null;
				for (int i = 0; i < rcd.mPageList.size(); i++) {
					if (pos.lessThan(rcd.mPageList.get(i))) {
						temp = rcd.mPageList.get(i);
						break;
					}
				}
				
				if(temp != null){
					startNext = new ReaderPos(temp);
				}else{
					startNext = null;
				}
			}
		} else {
			// An unsplit chapter measures the current page; a special chapter always ends after
			// one page.
			startNext = drawPageForward(null, pos);
			
			//特殊章节
			if (rcd.isSpecialChapter()) {
				startNext = null;
			}
		}
		
		//是这一章最后一页
		if (startNext == null || rcd.isLastParagraph(startNext.mParaId)) {
			// Chapter ids start at 1 and slot 0 is unused, so the last chapter is getChapterNum() - 1.
			if(pos.mChapterId >= mController.getChapterNum() - 1){
				mController.mReader.notifyAtTheEnd(pos.mChapterId);	
				return nextPos;
			}
			// 到了下一章
			rcd = mController.getChapterDataWithLoading(pos.mChapterId + 1);
			// A chapter still loading leaves a pending forward turn and returns null; refresh
			// retries once the data arrives.
			if (rcd == null) {
				printLog("Reader", "prepareNextPage need cache chapter:"+pos.mChapterId);
				mPendingState = PENDING_NEXTPAGE;
				return nextPos;
			}else{
				startNext = new ReaderPos(pos.mChapterId + 1, 0, 0);
			}
		}
		
		// 画下一页
		ReaderPos end = drawPageForward(cvs, startNext);
		if (rcd.mADEnable && rcd.isLastParagraph(end.mParaId)) {
			mController.mReader.notifyShowAD(rcd.mADExposeUrl);
			printLog("ReaderAD", "page next:"+rcd.mADContent+", id:"+rcd.mADExposeUrl);
		}	
		return startNext;
	}

	public ReaderPos preparePrevPage(Canvas cvs, ReaderPos pos) {
		ReaderPos prevPos = null; 
		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		if (rcd == null)
			return prevPos;
		ReaderPos startPrev = null;
		int currIndex = findCurrIdx(rcd, pos);
		// A split chapter takes the previous page-list entry, or the last entry before a position
		// lying between entries; the first page, or no earlier entry, falls through to the search
		// below.
		if (rcd.mPageSplited) {
			if (currIndex == 0) { // 意味着要到上一章最后一页
				startPrev = null;
			} else {
				if (currIndex > 0) { // 在这一章,是精确页之间的pos
					startPrev = new ReaderPos(rcd.mPageList.get(currIndex - 1));
				} else {
					int i;
					for (i = rcd.mPageList.size() - 1; i >= 0; i--) {
						if (rcd.mPageList.get(i).lessThan(pos)) {
							break;
						}
					}
					if (i >= 0) {
						startPrev = new ReaderPos(rcd.mPageList.get(i));
					} else {
						startPrev = null;
					}
				}
			}
		}
		
		// 说明要到上章去找
		if (startPrev == null) {
			// Unsplit chapters always reach here: inside the chapter local stays pos and the
			// previous start is measured backward from it.
			ReaderPos local = new ReaderPos(pos); // 本章开始位置
			
			if (rcd.isStartOfContent(local)) { // 已经到了本章开始的地方
				// The first chapter has id 1, as the end check in prepareNextPage takes
				// getChapterNum() - 1 for the last.
				if (pos.mChapterId == 1) { //本章是首章，返回
					mController.mReader.notifyAtTheBegin(pos.mChapterId);
					return prevPos;
				}

				// 找到本章节的前一章
				rcd = mController.getChapterDataWithLoading(pos.mChapterId - 1);
				if (rcd == null) { // 没有加载好，先不处理
					printLog("Reader", "preparePrevPage need cache chapter:" + pos.mChapterId);
					mPendingState = PENDING_PREVPAGE;
					return prevPos;
				}
				
				//找到上一章的最后一页开始的pos
				if (rcd.mPageSplited) {
					int num = rcd.mPageList.size();
					if (num < 1)
						return null;
					startPrev = new ReaderPos(rcd.mPageList.get(num - 1));
					
					drawPageForward(cvs, startPrev);
					
					if (rcd.mADEnable) {
						mController.mReader.notifyShowAD(rcd.mADExposeUrl);
						printLog("ReaderAD", "page prev:"+rcd.mADContent+", id:"+rcd.mADExposeUrl);
					}
					
					return startPrev;
				}
				
				//未分页,从上一章末尾按段落向前查找
				ReaderParagraph para = mController.getParagraphBreaked(rcd, -1);
				local.set(pos.mChapterId - 1, rcd.getParagraphIdx(para) + 1, 0);
			} 
			
			startPrev = findPrevPageStart(local);
		}
		
		if (startPrev.mChapterId < pos.mChapterId) {
			ReaderCoreData preRcd = mController.getChapterData(startPrev.mChapterId);
			if (preRcd.mADEnable) {
				mController.mReader.notifyShowAD(rcd.mADExposeUrl);
				printLog("ReaderAD", "page prev:"+rcd.mADContent+", id:"+rcd.mADExposeUrl);
			}
		}

		drawPageForward(cvs, startPrev);
		return startPrev;
	}

	/**
	 * page is 1-based: page 3 selects mPageList entry 2. Unsplit chapters and out-of-range numbers
	 * return false. No page notification is sent here; the next refresh sends it because the
	 * position differs from lastPos.
	 */
	public boolean gotoPage(int page) {
		ReaderPos pos = getCurrPos();
		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		boolean ret = false;
		if (rcd.mPageSplited && page > 0 && page <= rcd.mPageList.size() &&
				rcd.mPageList.get(page - 1) != null) {
			mController.mCurrPos.set(rcd.mPageList.get(page - 1));			
			postInvalidate();			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Builds a zero-width caret at the character's x, spanning from the line top (baseline minus
	 * ascent) to baseline plus descent, using mPageYPos from the latest layout. Any failure, such
	 * as a missing line or an offset past mLineXPos, yields an empty rect.
	 */
	public void getSelectPosRect(ReaderSelectPos spos, Rect rect) {
		try {
			ReaderLine line = mController.getLineByPos(spos);
			int lineoff = spos.mCharId - line.mLineStart;
			lineoff = lineoff < 0 ? 0 : lineoff;
			int left = (int) line.mLineXPos[lineoff];
			int top = (int) (line.mPageYPos - line.mAscent);
			int right = left;
			int bottom = (int) (line.mPageYPos + line.mDescent);
			rect.set(left, top, right, bottom);
		} catch (Throwable e) {
			rect.set(0, 0, 0, 0);
		}
	}

	/**
	 * Each bar is drawn only when isInRegion accepts it for the page span from spr to epr,
	 * anchored at the caret's bottom-left.
	 */
	private void drawSelectBar(Canvas canvas, ReaderPos spr, ReaderPos epr) {
		if (mState == STATE_SELECT) {
			ReaderSelectBar bar = mController.mSelectBar1;
			if (bar.isInRegion(spr, epr)) {
				getSelectPosRect(bar.mPos, mRect);
				bar.draw(canvas, mRect.left, mRect.bottom);
			}
			
			bar = mController.mSelectBar2;
			if (bar.isInRegion(spr, epr)) {				
				getSelectPosRect(bar.mPos, mRect);
				bar.draw(canvas, mRect.left, mRect.bottom);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

		if (!mController.openComplete) {	//打开书籍未完成前无法显示内容
			return;
		}
		
		// Drawing is skipped entirely until opening completes, so the placeholder is dismissed on
		// the first frame that can show content.
		mController.notifyCanDisplay();	//书籍打开完成，通知上层占位消失
		if (mAnimation != null) {
			// A running animation draws itself and requests another frame; once it reports
			// stopped, it is finished and the static page is drawn in the same frame.
			if (!mAnimation.AnimateStopped()) {
				mAnimation.DrawCanvas(canvas);
				postInvalidate();
				return;
			} else {
				animationFinish();
				mAnimation = null;
			}
		}
		// 自动滚屏
		if (mAutoPageTurn) {
			mScanAnimation.DrawCanvas(canvas);
			// When the scan reaches the next page, that page is committed and the bitmaps swapped,
			// and startAutoTurnPage prepares the following page to continue.
			if (mScanAnimation.isStopped()) {
				mController.mCurrPos.set(mNextPos);
				// 交换当前页和下一页的位图
				Bitmap bmp = mNextBitmap;						
				mNextBitmap = mCurrBitmap;						
				mCurrBitmap = bmp;						

				mNextPos = null;
				
				startAutoTurnPage();
			} else {
				postInvalidate();
			}
		} else {
			if (mAnimation == null && mController != null
					&& getCurrPos() != null
					&& mController.getChapterData(getCurrPos().mChapterId) != null) {
	
				// The page is rendered into mCurrBitmap and then copied to the screen, keeping the
				// bitmap current for the next turn; without bitmaps it draws straight onto the
				// view's canvas.
				Canvas cvs;
				if (mCurrBitmap != null) {
					mCanvas.setBitmap(mCurrBitmap);
					cvs = mCanvas;
				} else {
					cvs = canvas;
				}
				
				// epr, the first line of the next page, bounds the span in which select bars are
				// drawn.
				ReaderPos epr =  drawPageForward(cvs, getCurrPos());
				if (epr != null) {
					drawSelectBar(cvs, getCurrPos(), epr);
				}
				if (mCurrBitmap != null) {				
					canvas.drawBitmap(mCurrBitmap, 0, 0, null);
				}
			}			
		}
		super.onDraw(canvas);
	}

	@Override
	public void refresh() {
		//如果存在pending主要用于preparePage的异步加载
		// Pending state is cleared before the retry so a failed retry only stays pending if prepare
		// sets it again.
		if (mPendingState == PENDING_NEXTPAGE) {
			mPendingState = PENDING_NONE;
			nextPage();
		} else if (mPendingState == PENDING_PREVPAGE) {
			mPendingState = PENDING_NONE;
			prevPage();
		} else {
			// Sends a page number only when the position moved since the last report, for example
			// after gotoPage or initPosition.
			ReaderPos pos = getCurrPos();
			if (pos != null && !pos.equals(lastPos)) {
				ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
				if (rcd != null && rcd.mPageSplited) {
					lastPos.set(pos);
					mController.mReader.onNotifyChangePage(pos.mChapterId, findCurrIdx(
							rcd, pos) + 1, rcd.mPageList.size());
				}
			}
		}

		postInvalidate();
	}

	

	/**
	 * Walks lines from pos, each taking ascent + descent + gap, and stops at the line whose extent
	 * reaches y or whose bottom reaches the visual bottom. Example: top 100, 60 px lines and y =
	 * 230 stop on the third line, which spans 220 to 280. It returns null when the walk runs past
	 * the chapter or data is missing.
	 */
	@Override
	public ReaderPos findPosByY(ReaderPos pos, int y, boolean mightBeEmpty) {
		ReaderCoreData rcd = mController.getChapterData(pos.mChapterId);
		Rect rect = mController.mVisualRect;
		

		float currentY = rect.top;

		ReaderPos newPos = new ReaderPos(pos);
		// This local lastPos shadows the field of the same name; it tracks the last non-special
		// line passed and is returned when the stopping line is special or overflows, unless
		// mightBeEmpty.
		ReaderPos lastPos = new ReaderPos(pos);
		ReaderParagraph para = mController.getParagraphBreaked(rcd,
				newPos.mParaId);
		if(para == null){
			return null;
		}
		
		ReaderLine line = para.getLineById(newPos.mLineId);
		if (line == null)
			return null;
		float height = line.mAscent + line.mDescent + line.mGapAfterLine;

		while (true) {
			if (currentY + height >= y || currentY + height - line.mGapAfterLine >= rect.bottom) {
				break;
			}
			currentY += height ;
			if (!para.isSpecialParagraph()) {
				lastPos.set(newPos);
			}
			
			newPos.mLineId++;
			if (newPos.mLineId == para.getLineCount()) {
				newPos.mParaId++;
				if (rcd .isLastParagraph(newPos.mParaId)) {					
					return null;
				}
				para = mController.getParagraphBreaked(rcd, newPos.mParaId);
				newPos.mLineId = 0;
			}
			line = para.getLineById(newPos.mLineId);
			height = line.mAscent + line.mDescent + line.mGapAfterLine;

			// 特殊段落行距
			if (para.isSpecialParagraph()) {
				currentY = currentY - line.mGapAfterLine + mController.getSpecialGap(para.getSpecialType());	//特殊段落间距单独设置
			}
		}
		
		if (mightBeEmpty || !para.isSpecialParagraph() && currentY + height - line.mGapAfterLine < rect.bottom) {			
			return newPos;
		}
		
		return lastPos;	
	}


	/**
	 * Runs from the long-press runnable at the down point. Two adjacent characters are selected: a
	 * tap on a line holding characters 10..19 (mLineEnd 20) at character 12 selects 12 and 13,
	 * while a tap on 19 selects 18 and 19. Special chapters and misses keep NORMAL, and any
	 * exception reverts to it.
	 */
	final void enterSelectMode() {
		try {
			printLog("ReaderPageView", "enterSelectMode ...");
			ReaderSelectPos spos = mController.findSelectPos(this.mDownMotionX,
					this.mDownMotionY, false);
			ReaderLine line = mController.getLineByPos(spos);
			if (line == null
					|| mController.getChapterData(spos.mChapterId).isSpecialChapter()) {
				return;
			}
			mState = STATE_SELECT;
			if(spos.mCharId < line.mLineEnd - 1){
				mController.mSelectBar1.setCursorPos(spos);
				spos.mCharId++;
				mController.mSelectBar2.setCursorPos(spos);
			}else{
				mController.mSelectBar2.setCursorPos(spos);
				spos.mCharId--;
				mController.mSelectBar1.setCursorPos(spos);
			}
			mController.checkSelectBarPos();
			mController.mReader.enterSelectMode();
			postInvalidate();
		} catch (Throwable e) {
			e.printStackTrace();
			mState = STATE_NORMAL;
		}
	}

	@Override
	public void exitSelectMode() {
		mState = STATE_NORMAL;
		// Both bars are parked at (-1, -1, -1) so no bar is drawn or hit-tested until the next
		// selection.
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
	 * On one line the region runs from bar 1's caret to bar 2's caret; across lines it spans the
	 * full visual width from bar 1's line top to bar 2's line bottom. Outside select mode rect is
	 * left unchanged.
	 */
	private void getSelectRegion(Rect rect) {
		if (!isSelectMode()) {
			return;
		}
		
		ReaderSelectPos sbPos1 = mController.mSelectBar1.mPos;
		ReaderSelectPos sbPos2 = mController.mSelectBar2.mPos;
		Rect rect1 = new Rect();
		Rect rect2 = new Rect();
		if (sbPos1.mChapterId == sbPos2.mChapterId && sbPos1.mParaId == sbPos2.mParaId 
				&& sbPos1.mLineId == sbPos2.mLineId) {
			getSelectPosRect(mController.mSelectBar1.mPos, rect1);
			getSelectPosRect(mController.mSelectBar2.mPos, rect2);
			rect.set(rect1.left, rect2.top, rect2.right, rect2.bottom);
		} else {
			int left = mController.mVisualRect.left;
			int right = mController.mVisualRect.right;
			getSelectPosRect(mController.mSelectBar1.mPos, rect1);
			getSelectPosRect(mController.mSelectBar2.mPos, rect2);
			rect.set(left, rect1.top, right, rect2.bottom);
		}
	}
	
	public void showSelectMenu() {
		Rect rect = new Rect();
		getSelectRegion(rect);
		mController.mReader.showSelectMenu(rect);
	}
	
	public void hideSelectMenu() {
		mController.mReader.hideSelectMenu();
	}

	@Override
	public void saveCurrentFrame() {
		if (mCurrBitmap != null) {
			mCanvas.setBitmap(mCurrBitmap);
		}

		drawPageForward(mCanvas, mController.mCurrPos);
		if (mCurrBitmap != null) {
			mCanvas.drawBitmap(mCurrBitmap, 0, 0, null);
		}
	}
	
	public void showPurchaseView() {
		ReaderPos pos = getCurrPos();
		if (pos != null) {
			ReaderCoreData crd = mController.getChapterData(pos.mChapterId);
			if (crd != null && crd.isSpecialChapter() && mCurrentPVRCD == null) {
				mCurrentPVRCD = crd;
			}
		}
	}
	
	@Override
	public boolean hidePurchaseView() {
		printLog("Reader", "hidePurchaseView: mCurrentPVRCD:" + mCurrentPVRCD);
		if (mCurrentPVRCD != null) {
			mCurrentPVRCD = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Created on the constructing thread's looper, so the long-press runnable runs on the UI
	 * thread.
	 */
	final Handler mHandler = new Handler();
	Runnable mLongPressed = new Runnable() {
		@Override
		public void run() {
			isLongPress = true;
			enterSelectMode();					
		}
	};

	@Override
	public void startAutoTurnPage() {
		//开启自动阅读
		if (mScanAnimation == null) {
			mScanAnimation = new AnimationScan(mController.mReader);
			mAutoPageTurn = true;
		}
		mCanvas.setBitmap(mNextBitmap);

		mNextPos = prepareNextPage(mCanvas, getCurrPos());
		// No next page (the book ends, or the next chapter is still loading): auto reading stops.
		if (mNextPos == null) {
			stopAutoTurnPage();
			postInvalidate();
			return;
		}
		// The scan moves from the current bitmap to the freshly rendered next page.
		mScanAnimation.setParameter(mCurrBitmap, mNextBitmap);	
		mScanAnimation.start();
		postInvalidate();
	}

	@Override
	public void setAutoTurnPageSpeed(int speed) {
		// Clamped to 1..10: 15 becomes 10 and 0 becomes 1. Without an active scan the value is
		// discarded, not stored.
		speed = Math.max(1, Math.min(speed, 10));
		if (mScanAnimation != null) {
			mScanAnimation.setSpeed(speed);
		}
	}

	@Override
	public void stopAutoTurnPage() {
		// 停止自动阅读
		if (mAutoPageTurn) {
			mAutoPageTurn = false;
			// The scan is discarded, so the next start creates a fresh one.
			mScanAnimation.stop();
			mScanAnimation = null;			
		}
	}
	
	/**
	 * 根据ChapterId和ParaId获取TTS文本
	 * @param chapterId: 章节id, -1时取当前位置
	 * @param paraId: 段落id, -1时取当前位置
	 * @param maxCount: 最多读取的页数
	 * @param bundleObj: 返回数据对象，使用Bundle，写入字段：
	 * "ChapterId"、"ParaId": 下次读取的开始位置
	 * "List": 读取的内容列表(Type 0为文本，Type 1为分页标记)
	 */
	@Override
	public void getTTSContent(int chapterId, int paraId, int maxCount, Object bundleObj) {
		if (!(bundleObj instanceof Bundle)) {
			return;
		}
		
		// When either id is -1, reading starts at the current position's chapter and paragraph.
		ReaderPos startPos = getCurrPos();
		ReaderPos endPos = new ReaderPos(chapterId, paraId, 0);
		// 异常情况取当前章节和段落
		if(chapterId == -1 || paraId == -1){
			endPos.set(startPos);
		}
		
		ReaderCoreData crd = mController.getChapterData(endPos.mChapterId);
		ArrayList<Bundle> list = new ArrayList<Bundle>(); 
		int startParaId = endPos.mParaId;
			
		// Page starts from index 1 onward act as boundaries; paragraphs before each boundary
		// paragraph are emitted as whole Type 0 entries, skipping special paragraphs, and
		// boundaries before the start paragraph emit nothing. count counts text entries and is
		// compared with maxCount only before each boundary is taken.
		if (crd != null && crd.mPageSplited) {
			int count = 0;
			int index = 1;
			while (index < crd.mPageList.size() && count < maxCount) {
				ReaderPos pageStart = crd.mPageList.get(index++);
				for (; startParaId <= pageStart.mParaId; startParaId++) {
					ReaderParagraph ep = crd.getParagraphById(startParaId);
					String text = ep.getContent(0, ep.mLength);
					
					Bundle bundle = new Bundle();
					if (startParaId == pageStart.mParaId) {
						if (pageStart.mLineId == 0) {
							bundle.putInt("Type", 1);
							list.add(bundle);
							break;
						}	
						
						ReaderLine line = ep.getLineById(pageStart.mLineId);
						// A boundary inside a paragraph splits its text at the boundary line's
						// mLineStart: the leading part is emitted only if the current position
						// lies before this boundary, then the marker, then the remainder.
						if (startPos.lessThan(pageStart)) {
							bundle.putInt("Type", 0);
							bundle.putString("Content", text.substring(0, line.mLineStart));
							bundle.putInt("ParaId", startParaId);
							bundle.putInt("ChapterId", endPos.mChapterId);
							list.add(bundle);
							
							bundle = new Bundle();
							
							count++;
						}
						
						bundle.putInt("Type", 1);
						list.add(bundle);
						
						bundle = new Bundle();
						bundle.putInt("Type", 0);
						bundle.putString("Content", text.substring(line.mLineStart));
						bundle.putInt("ParaId", startParaId);
						bundle.putInt("ChapterId", endPos.mChapterId);
						list.add(bundle);	
						
						
						count++;
					} else {
						if (!ep.isSpecialParagraph()) {
							bundle.putInt("Type", 0);
							bundle.putString("Content", text);
							bundle.putInt("ParaId", startParaId);
							bundle.putInt("ChapterId", endPos.mChapterId);
							list.add(bundle);
							
							count++;
						}	
					}				
				}
			}
			
			// Once all boundaries are consumed, the chapter's remaining paragraphs and a final
			// marker are added and the next read position moves to paragraph 0 of the following
			// chapter.
			if (index == crd.mPageList.size()) {
				while (!crd.isLastParagraph(startParaId)) {
					ReaderParagraph ep = crd.getParagraphById(startParaId);
					
					if (!ep.isSpecialParagraph()) {
						String text = ep.getContent(0, ep.mLength);
						
						Bundle bundle = new Bundle();
						bundle.putInt("Type", 0);
						bundle.putString("Content", text);
						bundle.putInt("ChapterId", endPos.mChapterId);
						bundle.putInt("ParaId", startParaId);
						list.add(bundle);	
					}	
					
					startParaId++;
				}
				
				Bundle bundle = new Bundle();
				bundle.putInt("Type", 1);
				list.add(bundle);
				
				endPos.mChapterId++;
				startParaId = 0;
				endPos.mParaId = 0;
			}
		}
		
		// Unsplit or missing chapters return an empty list and the requested position unchanged.
		Bundle bundle = (Bundle)bundleObj;
		bundle.putInt("ChapterId", endPos.mChapterId);
		bundle.putInt("ParaId", startParaId);
		bundle.putParcelableArrayList("List", list);
	}
	
	@Override
	public void setHighlightParagraph(int chapterId, int paraIdx) {
		mController.mTTSPos.set(chapterId, paraIdx, 0);
	}
}
