/*
 * Turns one page on in page mode, switches to scroll mode and checks that the same line stays
 * current. A fling down must end at the top of the text, and the listener's scroll calls must come
 * in begin, move, end order. Auto scroll is then run at two speeds and stopped. Every movement
 * check reads the view's scrollY after a stretch of frames.
 */
package com.tencent.mttreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollModeTest {
	/**
	 * Keeps the names onScrollBegin, onScroll and onScrollEnd in call order. Callback entries
	 * start with an Integer code, so the instanceof test skips them.
	 */
	static List<String> scrollCalls(ReaderHost host) {
		List<String> ret = new ArrayList<String>();
		for (Object[] call : host.calls)
			if (call[0] instanceof String && ((String) call[0]).startsWith("onScroll"))
				ret.add((String) call[0]);
		return ret;
	}

	static int scrollY(ReaderHost host) {
		return host.view().getScrollY();
	}

	@Test
	public void scrollModeDragsAndScrollsByItself() throws Exception {
		ReaderHost host = SelectTextTest.open(false);
		host.host.doAction(17, null, null);
		host.frames(1000);
		// A copy is kept so the check after switching modes compares against the position held
		// before the switch.
		ReaderPos page2 = new ReaderPos(host.reader.mController.mCurrPos);
		assertEquals(host.chapter(1).mPageList.get(1), page2);

		// Scroll mode goes on from the same line.
		host.host.doAction(23, "true", null);
		host.frames(100);
		assertTrue(host.view() instanceof ReaderLinearView);
		assertEquals(page2, host.reader.mController.mView.getCurrPos());
		assertFalse(host.reader.isDocumentTop());
		assertTrue(ReaderHost.count(host.draw(), ReaderHost.FONT_COLOR) > 200);

		// A fling down stops at the top of the text.
		host.swipe(240, 200, 240, 700, 200);
		host.frames(3000);
		List<String> scroll = scrollCalls(host);
		assertEquals("onScrollBegin", scroll.get(0));
		assertEquals("onScroll", scroll.get(1));
		assertEquals("onScrollEnd", scroll.get(scroll.size() - 1));
		assertTrue(host.reader.isDocumentTop());
		assertFalse(host.callbacks("notifyScrollThumbRatio").isEmpty());

		// Auto scroll moves 0.4 px a step at speed 2 and 2 px at speed 10, until doAction 39.
		Bundle speed = new Bundle();
		speed.putInt("Speed", 2);
		int y0 = scrollY(host);
		host.host.doAction(37, speed, null);
		host.frames(1000);
		int y1 = scrollY(host);
		assertFalse(host.reader.isDocumentTop());
		speed.putInt("Speed", 10);
		host.host.doAction(38, speed, null);
		host.frames(1000);
		int y2 = scrollY(host);
		// At least 10 px must pass in the first second, and more than four times that in the next
		// second, after the speed is raised from 2 to 10.
		assertTrue(y1 - y0 >= 10 && y2 - y1 > (y1 - y0) * 4);
		host.host.doAction(39, null, null);
		// scrollY is read again after doAction 39, so that 500 more frames must leave it
		// unchanged.
		y2 = scrollY(host);
		host.frames(500);
		assertEquals(y2, scrollY(host));
	}
}
