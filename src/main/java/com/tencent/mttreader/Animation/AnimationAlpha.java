/*
 * Cross-fades between two page bitmaps. StartAnimation records a start time. Each later DrawCanvas
 * call paints the back bitmap and then the front bitmap with an alpha that falls linearly from 255
 * to 0 over 500 ms, after which the animation reports itself stopped.
 */
package com.tencent.mttreader.Animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.AnimationUtils;

import com.tencent.mttreader.ReaderController;

/*********************************
 * AnimationAlpha 渐渐的方式跳转,Alpha变化的效果
 *
 *
 */
public class AnimationAlpha extends AnimationBase
{        
    long startTime;
    Paint paint = new Paint();

    public AnimationAlpha(ReaderController controller) 
    {
        super(controller);        
    }

	/**
	 * Only mStop decides, unlike the base check that also treats NoScrolling as stopped, so the
	 * fade runs without any scroll mode being set.
	 */
	@Override
    public boolean AnimateStopped()
    {
        return mStop;
    }

    @Override
    public void StartAnimation() 
    {
        mStop = false;
        mAlpha = 255;     

        // With a missing bitmap the animation is stopped at once, though the start time below is
        // still recorded.
        if(isInValid()) terminate();      
        
        startTime = AnimationUtils.currentAnimationTimeMillis();

    }
   
    
    @Override
    public void DrawCanvas(Canvas canvas) 
    {
        if(isInValid()) return ;

        // Example: 250 ms elapsed gives 255 * 0.5 = 127.5, cast to 127; at 500 ms or later the
        // value is 0 or below and is clamped next.
        mAlpha = (int) (255f * (1 - (AnimationUtils.currentAnimationTimeMillis() - startTime) / 500f));
        if(mAlpha <= 0)
        {
            mAlpha = 0;
            mStop = true;
        }

        paint.setAlpha(mAlpha);

        canvas.drawBitmap(mBackBitmap, 0, 0, null);
        canvas.drawBitmap(mFrontBitmap, 0, 0, paint);
    }

    @Override
    public void startScrolling(int startX, int startY)
    {

    }

    @Override
    public void scrollTo(int posX, int posY)
    {

    }
    

    public void scrollRelease(int endX, int endY) 
    {

    }
   
}
