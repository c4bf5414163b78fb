package com.tencent.mttreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageTurnTest {
	static final int BLACK = ReaderHost.FONT_COLOR, WHITE = ReaderHost.BG_COLOR;
	// Black text on the curled page's underside, washed paler.
	static final int PALE = 0xFFAAAAAA;

	/** Opens a two-page book whose lines all differ. */
	static ReaderHost openTwoPages(int animation) throws Exception {
		ReaderHost host = new ReaderHost(false);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 24; i++)
			sb.append("Line ").append(i).append(" MMMMMMMMMMMMMMMMM".substring(0, 9 + i * 5 % 9)).append('\n');
		host.openText(sb.toString(), "UTF-8");
		assertEquals(2, host.last(6).getInt("PageCount"));
		host.host.doAction(21, animation, null);
		return host;
	}

	static int page(ReaderHost host) {
		return host.last(6).getInt("PageId");
	}

	static int[] pixels(Bitmap bmp) {
		int[] px = new int[ReaderHost.W * ReaderHost.H];
		bmp.getPixels(px, 0, ReaderHost.W, 0, 0, ReaderHost.W, ReaderHost.H);
		return px;
	}

	/** Runs doAction 17 or 18 and records each frame until callback 6 tells the new page. */
	static List<int[]> turn(ReaderHost host, int action) {
		int from = page(host);
		host.host.doAction(action, null, null);
		List<int[]> frames = new ArrayList<int[]>();
		// 16 ms frames, at most 100, are recorded until callback 6 reports a page other than the
		// starting one.
		while (page(host) == from && frames.size() < 100)
			frames.add(pixels(host.frames(16)));
		assertEquals(from + (action == 17 ? 1 : -1), page(host));
		// More than 5 frames shows the turn was animated, not instant.
		assertTrue("animated", frames.size() > 5);
		return frames;
	}

	/** Whether a frame shows text of both pages where it is, the pale underside and a shadow. */
	static boolean curled(int[] f, int[] p1, int[] p2) {
		int front = 0, back = 0, pale = 0, blankRows = 0, shade = 0;
		for (int i = 0; i < f.length; i++) {
			// front counts pixels where only page 1 has text and the frame still shows it; back
			// does the same for page 2.
			front += p1[i] == BLACK && p2[i] == WHITE && f[i] == BLACK ? 1 : 0;
			back += p2[i] == BLACK && p1[i] == WHITE && f[i] == BLACK ? 1 : 0;
			pale += f[i] == PALE ? 1 : 0;
		}
		// Rows white on both pages (between text lines) show the shadow along the fold.
		for (int y = 0, x; y < ReaderHost.H; y++) {
			for (x = 0; x < ReaderHost.W && p1[y * ReaderHost.W + x] == WHITE && p2[y * ReaderHost.W + x] == WHITE; x++)
				;
			if (x == ReaderHost.W) {
				blankRows++;
				for (x = 0; x < ReaderHost.W; x++)
					shade += f[y * ReaderHost.W + x] != WHITE ? 1 : 0;
			}
		}
		// Both pages must show more than 1000 text pixels each, more than 50 pixels must be pale,
		// and the blank rows must average more than 10 shaded pixels each.
		return front > 1000 && back > 1000 && pale > 50 && shade > 10 * blankRows;
	}

	@Test
	public void pageCurlTurnsForwardAndBackShowingBothPagesMidway() throws Exception {
		ReaderHost host = openTwoPages(4);
		int[] p1 = pixels(host.frames(32));
		List<int[]> forward = turn(host, 17);
		int[] p2 = pixels(host.frames(32));
		List<int[]> backward = turn(host, 18);
		// After turning forward and back, the screen is pixel for pixel page 1 again.
		assertTrue("curl ends on page 1", Arrays.equals(p1, pixels(host.frames(32))));

		boolean forwardCurled = false, backwardCurled = false;
		for (int[] f : forward)
			forwardCurled |= curled(f, p1, p2);
		for (int[] f : backward)
			backwardCurled |= curled(f, p1, p2);
		assertTrue(forwardCurled);
		assertTrue(backwardCurled);
	}

	/** A drag over dx pixels with frames drawn between moves; slow (no fling) unless stepMs is small. */
	static void drag(ReaderHost host, int x0, int dx, int stepMs) {
		host.touch(MotionEvent.ACTION_DOWN, x0, 600);
		for (int i = 1; i <= 10; i++) {
			// A frame is drawn before each move so that time passes: 10 steps of 160 ms is slow,
			// 10 of 16 ms is a fling.
			host.frames(stepMs);
			host.touch(MotionEvent.ACTION_MOVE, x0 + dx * i / 10, 600);
		}
		host.touch(MotionEvent.ACTION_UP, x0 + dx, 600);
		host.frames(1000);
	}

	@Test
	public void pageCurlDragTurnsPastAFifthOrWhenFlung() throws Exception {
		ReaderHost host = openTwoPages(4);
		drag(host, 400, -60, 160); // under a fifth of 480, slow: falls back
		assertEquals(1, page(host));
		drag(host, 400, -150, 160); // past a fifth: turns
		assertEquals(2, page(host));
		drag(host, 100, 60, 16); // short but flung: turns back
		assertEquals(1, page(host));
	}

	@Test
	public void aDragReleasedWhereItBeganEndsAndLetsTheNextTurnRun() throws Exception {
		for (int animation : new int[] { 1, 2, 4 }) {
			ReaderHost host = openTwoPages(animation);
			int[] xs = { 400, 350, 300, 350 }; // the turn starts at 350 and comes back there
			host.touch(MotionEvent.ACTION_DOWN, xs[0], 600);
			for (int i = 1; i < xs.length; i++) {
				host.touch(MotionEvent.ACTION_MOVE, xs[i], 600);
				host.frames(160);
			}
			// Released at 350, where the turn began.
			host.touch(MotionEvent.ACTION_UP, 350, 600);
			host.frames(1000);
			// A drag that ends where it began stays on page 1.
			assertEquals(1, page(host));
			// A later turn must still run with its animation.
			turn(host, 17);
		}
	}

	@Test
	public void slideAndMoveTurnByCallAndSwipeAndTellBothEnds() throws Exception {
		for (int animation : new int[] { 1, 2 }) {
			ReaderHost host = openTwoPages(animation);
			host.host.doAction(18, null, null);
			// Turning back on the first page reports callback 13 with the chapter id.
			assertEquals(1, ((Bundle) host.callbacks(13).get(0)[1]).getInt("ChapterId"));
			turn(host, 17);
			host.host.doAction(17, null, null);
			// Turning forward on the last page reports callback 14.
			assertEquals(1, ((Bundle) host.callbacks(14).get(0)[1]).getInt("ChapterId"));
			turn(host, 18);
			// A swipe across the page turns forward to page 2.
			host.swipe(400, 400, 100, 400, 100);
			host.frames(1000);
			assertEquals(2, page(host));
		}
	}
}
