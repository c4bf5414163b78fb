/*
 * Tests text selection on a book made of one long paragraph. A long press selects one character,
 * and dragging the end handle extends the selection. Dragging it before the start makes it the
 * start handle, and doAction 33 or a tap ends selection. Screen positions come from the laid-out
 * ReaderLine fields; in scroll mode scrollY is subtracted from them. Callbacks 22, 20 and 23 are
 * counted as selection starts, changes and ends. The last test checks that taps reach the host and
 * that answering false to callback 11 blocks long-press selection.
 */
package com.tencent.mttreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SelectTextTest {
	// One paragraph of 900 different ideographs without punctuation: 18 to a line, 50 lines.
	static final String TEXT;
	static {
		StringBuilder sb = new StringBuilder();
		// The characters run on code point by code point, so all 900 differ and any selected span
		// matches TEXT at one place only.
		for (int i = 0; i < 900; i++)
			sb.append((char) (0x4E00 + i));
		TEXT = sb.toString();
	}
	/**
	 * Must equal selectColor in ReaderHost.colours, because handles with no host image are drawn
	 * in it.
	 */
	static final int SELECT = Color.rgb(0, 120, 255);

	static ReaderHost open(boolean scroll) throws Exception {
		ReaderHost host = new ReaderHost(false);
		host.openText(TEXT, "UTF-8");
		if (scroll)
			host.host.doAction(23, "true", null);
		host.frames(100);
		return host;
	}

	static void waitLongPress() {
		// Idles 100 ms past the platform long-press timeout so the reader's delayed long press has
		// fired.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
	}

	static void longPress(ReaderHost host, int x, int y) {
		host.touch(MotionEvent.ACTION_DOWN, x, y);
		waitLongPress();
		host.touch(MotionEvent.ACTION_UP, x, y);
		host.frames(50);
	}

	static void drag(ReaderHost host, int x0, int y0, int x1, int y1) {
		host.touch(MotionEvent.ACTION_DOWN, x0, y0);
		host.touch(MotionEvent.ACTION_MOVE, x1, y1);
		host.touch(MotionEvent.ACTION_UP, x1, y1);
		host.frames(50);
	}

	static String selected(ReaderHost host) {
		Bundle b = new Bundle();
		// doAction 32 fills the Bundle with the current selection. After selection ends, this
		// returns an empty string.
		host.host.doAction(32, b, null);
		return b.getString("selectContent");
	}

	static ReaderLine line(ReaderHost host, int id) {
		// TEXT has no line breaks, so every line is in paragraph 0 of chapter 1.
		return host.chapter(1).getParagraphById(0).getLineById(id);
	}

	@Test
	public void longPressAndHandlesSelectTextInPageMode() throws Exception {
		ReaderHost host = open(false);
		ReaderController ctl = host.reader.mController;
		Bitmap handle = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
		handle.eraseColor(Color.RED);
		host.host.doAction(31, handle, null);
		ReaderLine l1 = line(host, 1), l2 = line(host, 2), l3 = line(host, 3);
		// Each line's bottom on the page is its baseline plus descent. The handles hang from these
		// rows.
		int b2 = (int) (l2.mPageYPos + l2.mDescent), b3 = (int) (l3.mPageYPos + l3.mDescent);
		int b1 = (int) (l1.mPageYPos + l1.mDescent);

		// A long press on the left edge of line 2's 6th character selects that character.
		int x = (int) l2.mLineXPos[5], x2 = (int) l2.mLineXPos[6], k = l2.mLineStart + 5;
		// 5 px above the baseline lands inside the glyph. mLineXPos[5] is the left edge of the
		// line's sixth character, which is TEXT[k].
		longPress(host, x, (int) l2.mPageYPos - 5);
		assertEquals(1, host.callbacks(22).size());
		assertEquals(TEXT.substring(k, k + 1), selected(host));
		assertEquals(1, host.callbacks(20).size());
		// Both handles hang below their characters: the host's 20 x 30 image, centred.
		host.draw();
		// Each handle is 20 x 30 = 600 red pixels, and nothing else is red, so both handles are
		// fully on screen.
		assertEquals(2 * 600, ReaderHost.count(host.screen, Color.RED));
		// Centred on x, the start handle covers columns x - 10 to x + 9 and rows b2 to b2 + 29.
		// The end handle, centred on x2, reaches x2 + 9 on row b2.
		assertEquals(Color.RED, host.screen.getPixel(x - 9, b2 + 29));
		assertEquals(Color.RED, host.screen.getPixel(x2 + 9, b2));

		// The end handle, held by its right side, dragged to hang from line 3.
		drag(host, x2 + 16, b2 + 20, x2, b3 + 20);
		assertEquals(TEXT.substring(k, l3.mLineStart + 6), selected(host));
		// Dragged on to line 1, before the start, it becomes the start handle.
		ReaderSelectBar end = ctl.mSelectBar2;
		drag(host, x2 + 16, b3 + 20, x2, b1 + 20);
		assertSame(end, ctl.mSelectBar1);
		assertEquals(TEXT.substring(l1.mLineStart + 6, k), selected(host));
		// One callback 20 for the long press and one for each drag.
		assertEquals(3, host.callbacks(20).size());

		host.host.doAction(33, null, null);
		assertEquals(1, host.callbacks(23).size());
		assertEquals("", selected(host));
		assertEquals(0, ReaderHost.count(host.frames(50), Color.RED));
	}

	@Test
	public void longPressAndHandlesSelectTextInScrollMode() throws Exception {
		ReaderHost host = open(true);
		host.host.doAction(17, null, null);
		host.frames(500);
		int sy = host.view().getScrollY();
		int top = host.reader.mController.mCurrPos.mLineId;
		ReaderLine l1 = line(host, top + 2), l2 = line(host, top + 3), l3 = line(host, top + 4);
		// mLineYPos is in content coordinates in scroll mode, so sy is subtracted to get screen
		// rows.
		int b1 = (int) (l1.mLineYPos + l1.mDescent) - sy, b2 = (int) (l2.mLineYPos + l2.mDescent) - sy;
		int b3 = (int) (l3.mLineYPos + l3.mDescent) - sy;

		int x = (int) l2.mLineXPos[5], x2 = (int) l2.mLineXPos[6], k = l2.mLineStart + 5;
		longPress(host, x, (int) l2.mLineYPos - sy - 5);
		assertEquals(1, host.callbacks(22).size());
		assertEquals(TEXT.substring(k, k + 1), selected(host));
		// Without a host image a handle is a solid circle, 10 dp across, in the selection colour.
		host.draw();
		int across = 0;
		// Scans 17 pixels of a row through the start handle. A range of 8 to 11 leaves room for
		// the circle's edges.
		for (int i = -8; i <= 8; i++)
			across += host.screen.getPixel(x + i, b2 + 5) == SELECT ? 1 : 0;
		assertTrue("across " + across, across >= 8 && across <= 11);

		drag(host, x2 + 16, b2 + 5, x2, b3 + 5);
		assertEquals(TEXT.substring(k, l3.mLineStart + 6), selected(host));
		drag(host, x2 + 16, b3 + 5, x2, b1 + 5);
		assertEquals(TEXT.substring(l1.mLineStart + 6, k), selected(host));
		// Held below the text area, the end handle scrolls the text on and follows it down.
		host.touch(MotionEvent.ACTION_DOWN, x + 16, b2 + 5);
		// Row 790 is inside the 40 px bottom margin of the 800 px view, below the text. Holding
		// the finger there for 500 ms makes the text scroll by itself.
		host.touch(MotionEvent.ACTION_MOVE, x, 790);
		host.frames(500);
		host.touch(MotionEvent.ACTION_UP, x, 790);
		ReaderSelectPos end = host.reader.mController.mSelectBar2.mPos;
		assertTrue(host.view().getScrollY() > sy + 100 && end.mLineId > top + 20);
		// The end is read from the handle, because how far it went depends on how far the text
		// scrolled.
		assertEquals(TEXT.substring(l1.mLineStart + 6, end.mCharId), selected(host));

		// A tap away from the handles leaves select mode.
		host.touch(MotionEvent.ACTION_DOWN, 240, 700);
		host.touch(MotionEvent.ACTION_UP, 240, 700);
		assertEquals(1, host.callbacks(23).size());
		assertEquals("", selected(host));
	}

	@Test
	public void tapReachesHostAndNoLongPressWhileToolbarShown() throws Exception {
		// Runs once in page mode and once in scroll mode, each time with a new host.
		for (boolean scroll : new boolean[] { false, true }) {
			ReaderHost host = open(scroll);
			host.touch(MotionEvent.ACTION_DOWN, 100, 300);
			assertFalse("callback 11 asked on the down", host.callbacks(11).isEmpty());
			host.touch(MotionEvent.ACTION_UP, 100, 300);
			// Waiting past the long-press timeout after the up shows that a lifted finger does not
			// turn into a long press.
			waitLongPress();
			assertEquals(Arrays.asList("onSingleTap", 100, 300), Arrays.asList(host.callbacks("onSingleTap").get(0)));

			// With the toolbar shown (gesture false), holding the finger selects nothing.
			host.gesture = false;
			longPress(host, 100, 300);
			assertEquals(0, host.callbacks(22).size());
			// The held finger still reaches the host, as a second onSingleTap.
			assertEquals(2, host.callbacks("onSingleTap").size());
		}
	}
}
