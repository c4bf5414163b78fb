/*
 * Robolectric tests that drive a ReaderHost through doAction codes and check the rendered frames
 * by counting pixels. They cover a colour change fading in over time, and the bottom-margin bar
 * that appears after doAction 29, grows with the battery level from doAction 30 and disappears
 * after doAction 27 with "false". They also cover doAction 28 copying the page into a supplied
 * bitmap from an offset. Each test opens the same three-line book through open() and advances
 * drawing with frames() before sampling.
 */
package com.tencent.mttreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
	/** Opens a one-page book. */
	static ReaderHost open() throws Exception {
		ReaderHost host = new ReaderHost(false);
		host.openText("First line of text.\nSecond line of text.\nThird line.", "UTF-8");
		return host;
	}

	/** Pixels that are not the background colour in the left half of the bottom margin. */
	static int barLeft(Bitmap bmp) {
		int n = 0;
		// Scans only the last 40 rows and the columns below W/2, so at most 40 × W/2 pixels can
		// count.
		for (int y = ReaderHost.H - 40; y < ReaderHost.H; y++)
			for (int x = 0; x < ReaderHost.W / 2; x++)
				n += bmp.getPixel(x, y) != ReaderHost.BG_COLOR ? 1 : 0;
		return n;
	}

	@Test
	public void newColoursFadeIn() throws Exception {
		ReaderHost host = open();
		// Draws 32 ms first so the colour change starts after the page is on screen.
		host.frames(32);
		host.host.doAction(15, ReaderHost.colours(Color.YELLOW, Color.BLUE), null);
		// After 256 ms the fade is expected to be partway: neither the old white nor the final
		// blue may fill any pixel yet.
		Bitmap midway = host.frames(256);
		assertEquals(0, ReaderHost.count(midway, Color.WHITE));
		assertEquals(0, ReaderHost.count(midway, Color.BLUE));

		// By 400 ms more the fade has ended: over 90% of W × H is blue, more than 500 pixels are
		// yellow, and no white or black remains.
		Bitmap done = host.frames(400);
		assertEquals(0, ReaderHost.count(done, Color.WHITE));
		assertEquals(0, ReaderHost.count(done, Color.BLACK));
		assertTrue(ReaderHost.count(done, Color.BLUE) > ReaderHost.W * ReaderHost.H * 9 / 10);
		assertTrue(ReaderHost.count(done, Color.YELLOW) > 500);
	}

	@Test
	public void accessoryBarShowsTimeAndBatteryUntilTurnedOff() throws Exception {
		ReaderHost host = open();
		// The bar is absent before doAction 29, so any non-background pixel there later comes from
		// it.
		assertEquals(0, barLeft(host.frames(32)));
		host.host.doAction(29, "12:34", null);
		assertTrue("time", barLeft(host.frames(32)) > 50);

		// A red battery outline with a clear inside, which the level fills.
		Bitmap battery = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		Paint red = new Paint();
		red.setColor(Color.RED);
		red.setStyle(Paint.Style.STROKE);
		// Half-pixel coordinates centre the hairline stroke on the edge pixels, so counting
		// Color.RED gives the whole outline.
		new Canvas(battery).drawRect(0.5f, 0.5f, 39.5f, 19.5f, red);
		int outline = ReaderHost.count(battery, Color.RED);
		host.host.doAction(16, null, battery);
		host.host.doAction(30, "0.5", null);
		Bitmap half = host.frames(32);
		// The frame must hold exactly as many pure-red pixels as the bitmap, so the battery is
		// drawn with its outline unchanged.
		assertEquals(outline, ReaderHost.count(half, Color.RED));
		int halfBar = barLeft(half);
		host.host.doAction(30, "1", null);
		// Raising the level from 0.5 to 1 must add more than 200 bar pixels, the extra fill inside
		// the outline.
		assertTrue("battery level", barLeft(host.frames(32)) > halfBar + 200);

		host.host.doAction(27, "false", null);
		assertEquals(0, barLeft(host.frames(32)));
	}

	@Test
	public void snapshotDrawsThePageIntoTheHostBitmapFromTheOffset() throws Exception {
		ReaderHost host = open();
		Bitmap screen = host.frames(32);
		Bundle offset = new Bundle();
		offset.putFloat("offsetX", 10);
		offset.putFloat("offsetY", 30);
		Bitmap snapshot = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		host.host.doAction(28, offset, snapshot);

		// Both arrays hold 300 × 100 = 30000 pixels; the screen is read from (10, 30), the same
		// offsetX and offsetY passed in the Bundle, so equal arrays mean the snapshot is that
		// region pixel for pixel.
		int[] expected = new int[300 * 100], got = new int[300 * 100];
		screen.getPixels(expected, 0, 300, 10, 30, 300, 100);
		snapshot.getPixels(got, 0, 300, 0, 0, 300, 100);
		assertTrue(Arrays.equals(expected, got));
		// More than 100 font-colour pixels keeps the check from passing on a blank region.
		assertTrue("text", ReaderHost.count(snapshot, ReaderHost.FONT_COLOR) > 100);
	}
}
