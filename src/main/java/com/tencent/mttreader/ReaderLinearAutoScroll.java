/*
 * Repeats while a selection bar is dragged past the visible area: it scrolls the linear view by
 * 100 px toward the finger and moves the current bar to the text under the clamped touch point. It
 * reposts itself every 100 ms for as long as a position is found, so the scrolling continues while
 * the finger stays outside the area.
 */
package com.tencent.mttreader;

class ReaderLinearAutoScroll implements Runnable {
	final ReaderLinearView linearView;

	ReaderLinearAutoScroll(ReaderLinearView readerLinearView) {
		linearView = readerLinearView;
	}

	public void run() {
		int y = 0;
		// The flag is raised before the null check, so it is set even when no bar is being
		// dragged.
		linearView.mIsAutoScroll = true;
		if (linearView.mCurrentBar == null) { return; }
	    // Inside the visible rect y stays 0, so the view does not scroll and only the cursor is
	    // updated.
	    if (linearView.mLastMotionY > linearView.mController.mVisualRect.bottom) {
            y = 100;
            }
	    else if(linearView.mLastMotionY < linearView.mController.mVisualRect.top){
			y = -100;
	    }		
	    
	    linearView.smoothScrollBy(0, y);
	    int curY = Math.max(Math.min(linearView.mLastMotionY, linearView.mController.mVisualRect.bottom),linearView.mController.mVisualRect.top); //限制在可见范围内
	    ReaderSelectPos pos = linearView.mController.findSelectPos(linearView.mLastMotionX, curY + ReaderSelectBar.selectYOffset + linearView.getScrollY(),false);
	    if (pos != null) {
	    	ReaderSelectPos prePos = new ReaderSelectPos();
	    	prePos.set(linearView.mCurrentBar.mPos);
	    	linearView.mCurrentBar.setCursorPos(pos);
			// Two bars may not share a position, so the move is undone; if they cross, the bar
			// references are swapped so that bar 1 stays first.
			if (linearView.mController.mSelectBar1.mPos.equals(linearView.mController.mSelectBar2.mPos)) {
				linearView.mCurrentBar.setCursorPos(prePos);
            } else if (linearView.mController.mSelectBar2.mPos.lessThan(linearView.mController.mSelectBar1.mPos)) {
                ReaderSelectBar bar = linearView.mController.mSelectBar1;
                linearView.mController.mSelectBar1 = linearView.mController.mSelectBar2;
                linearView.mController.mSelectBar2 = bar;
            }
			linearView.mController.checkSelectBarPos();
			linearView.mHandler.postDelayed(linearView.mAutoScroll, 100l);
			linearView.postInvalidate();
       	}
	}
		
}
