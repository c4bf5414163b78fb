/*
 * Holds the shared state and default behaviour for reader page-turn animations. A caller hands
 * over the front and back bitmaps and the direction through setParameter and starts with
 * StartAnimation. It then calls DrawCanvas once per frame until AnimateStopped returns true, while
 * touch input arrives through startScrolling, scrollTo and scrollRelease. Subclasses override
 * these hooks; the default DrawCanvas draws a single frame and then stops.
 */
package com.tencent.mttreader.Animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.AnimationUtils;

import com.tencent.mttreader.MTTReader;
import com.tencent.mttreader.ReaderController;

public class AnimationBase 
{
    //动画类型
    public enum ANIMATIONTYPE 
    {
        NONE,
        SLIDE,
        GESTURE,
        MOVEGESTURE,
        ALPHA,
        SCAN
    }
	
	//动画方向，从左到右或者右到左
    public enum DIRECTION 
    {
        NONE,
        LTOR,
        RTOL
    }
	
    //滚动状态枚举
    public enum SCROLLMODE
    {
        NoScrolling,
        AnimatedScrollingForward,
        AnimatedScrollingBackward
    };    

    protected Bitmap mFrontBitmap = null; //动画矩阵 - 即将显示的
    protected Bitmap mBackBitmap = null; //动画背景 - 即将消失的
    protected Bitmap mCacheBitmap = null;

    protected DIRECTION mDirection = DIRECTION.NONE;
    protected boolean mAuto = false; //用户手指按下或者 自由滚屏
    protected Paint mPaint = null;//绘制 
    protected SCROLLMODE mScrollMode = SCROLLMODE.NoScrolling;   //滚动状态        
    /**
     * Starts true, so a new instance counts as stopped until StartAnimation clears it.
     */
    protected boolean mStop = true;

    public int mAlpha = 1; //alpha 绘制时的透明度
    public int myStartX; //手指开始按下的X位置
    protected int myEndX, myEndY, myStartY;
    
    protected float mSpeed = 0;
    protected final float mVelocity = 15f;
    protected long mStartTime = 0;
    protected int mAnimationColor = -1;

    //手势动作时，速度变化的X轴差值，为手指按下的X值和手指当前的x值
    public int mXDistance = 0;
    public MTTReader mMTTReader = null;
    public ReaderController mController = null;

    /**
     * Multiplier used in calcSpeed; at its default of 0 the computed speed stays 0.
     */
    protected int mDrSpeed = 0;
    protected final float mDuration = 2000f;
    
    /**
     * Forwards to the reader taken from the controller in the constructor.
     */
    protected void Log(String type,String content){
    	mMTTReader.Log(type, content);
    }

    public ANIMATIONTYPE getType() 
    {
        return ANIMATIONTYPE.NONE;
    }

    public AnimationBase(ReaderController controller)
    {
        mController = controller;
        // The controller must be non-null, and its reader is kept for logging.
        mMTTReader = controller.mReader;
        mPaint = new Paint();
        mPaint.setColor(Color.rgb(127, 127, 127));
    }


    //设置动画参数,初始化数据
    public void setParameter(Bitmap front, Bitmap back, Bitmap cache,DIRECTION direction, boolean auto)
    {
        mFrontBitmap = front;
        mBackBitmap = back;
        mCacheBitmap = cache;

        mDirection = direction;
        mAuto = auto;
        
        // In auto mode the back bitmap's width sets the full travel distance, so back must be
        // non-null here.
        if(mAuto) mXDistance = mBackBitmap.getWidth();
        
    }
    public void setAniColor(int color){
    	mAnimationColor = color;
    }
    
    //動畫滾動開始初始化，記錄起始X位置
    public void startScrolling(int startX, int startY)
    {                
        myStartX = startX;
    }
    
    /*
    动画滚屏
    */
    public void scrollTo(int posX, int posY)
    {        
        return;
    }

    public int getStartX()
    {
        return myStartX;
    }
    
    public int getStartY()
    {
        return myStartY;
    }

    /*
    触摸释放时，记录动画开始时间
    */
    public void scrollRelease(int endX, int endY,int speed)
    {        
        // calcSpeed measures elapsed time from this moment.
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        return;

    }

    public SCROLLMODE getMode()
    {
        return mScrollMode;
    }

    public void terminate()
    {
        // Clears speed and distance along with stopping, so a later calcSpeed yields 0 until
        // mXDistance is set again.
        mSpeed=0;
        mStop = true;
        mXDistance=0;
    }

    //设置为自由翻屏模式
    public void forceScroll()
    {
        mAuto = true;
    }

    public DIRECTION getDirection()
    {
        return mDirection;
    }

    public void StartAnimation()
    {
        mStartTime=AnimationUtils.currentAnimationTimeMillis();
        mStop = false;
        mAlpha = 255;
        // Setting the forward mode keeps the base AnimateStopped from reporting stopped, so the
        // check below fails only on a missing bitmap.
        mScrollMode = SCROLLMODE.AnimatedScrollingForward;
        if(isInValid()) terminate();
    }


    protected void calcSpeed()
    {
        // Example: 1000 ms elapsed of the 2000 ms duration, mXDistance 480 and mDrSpeed 1 give 0.5
        // * 480 * 1 = 240; elapsed time is not capped, so the value keeps growing past the
        // duration.
        mSpeed = ((AnimationUtils.currentAnimationTimeMillis()-mStartTime)/mDuration)*mXDistance*mDrSpeed;
    }

    //动画是否已经停止
    public boolean AnimateStopped()
    {
        return (mStop || (mScrollMode == SCROLLMODE.NoScrolling));
    }

    protected boolean isInValid()
    {
        // Calls AnimateStopped, which a subclass may override, so each subclass decides what
        // counts as stopped.
        return ( mBackBitmap == null || mFrontBitmap == null ||AnimateStopped());
    }

    //绘制动画
    public void DrawCanvas(Canvas canvas)
    {    
        if(isInValid()) return ;

        canvas.drawBitmap(mBackBitmap, 0, 0, null);
        canvas.drawBitmap(mFrontBitmap, 0, 0, null);
        // Stopping right after the draw makes the base animation a single immediate frame.
        terminate();
    }
}
