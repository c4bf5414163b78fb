/*
 * Checks that the reading position survives re-layout and teardown. position() returns a character
 * offset into PageSplitTest.FLAT, and changing font size, line space or typeface must split
 * chapter 1 again while keeping that offset. A Position set by doAction 7 before opening starts
 * the book on the line holding it. toFinish() must remove the view, end the PageSplitService
 * thread and close the book file. The open, page, position and waitSplit helpers come from
 * PageSplitTest.
 */
package com.tencent.mttreader;

import static com.tencent.mttreader.PageSplitTest.FLAT;
import static com.tencent.mttreader.PageSplitTest.open;
import static com.tencent.mttreader.PageSplitTest.page;
import static com.tencent.mttreader.PageSplitTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LayoutPositionTest {
	@Test
	public void fontSizeLineSpaceAndTypefaceKeepTheReadingPosition() throws Exception {
		ReaderHost host = open(null);
		page(host, 4);
		int shown = position(host);
		// A font on the test class path (Robolectric's native runtime), so every machine has it.
		File font = new File(host.activity.getCacheDir(), "mono.ttf");
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/CutiveMono.ttf")) {
			Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Each pair is an action code and its argument: 9 with 30, 11 with 2.0f, 4 with the font
		// path, then 4 with null, which the final assertion expects to restore Typeface.DEFAULT.
		Object[][] changes = { { 9, 30 }, { 11, 2.0f }, { 4, font.getPath() }, { 4, null } };
		for (Object[] change : changes) {
			// The page count must differ after the change, which is how the loop tells that a new
			// layout happened.
			int pages = host.chapter(1).mPageList.size();
			host.host.doAction((Integer) change[0], change[1], null);
			PageSplitTest.waitSplit(host);
			assertNotEquals("laid out again after " + change[0], pages, host.chapter(1).mPageList.size());
			assertEquals("position after " + change[0], shown, position(host));
			// The current position must land exactly on a page start of the new page list.
			assertTrue(host.chapter(1).mPageList.contains(host.reader.mController.mCurrPos));
		}
		assertEquals(Typeface.DEFAULT, host.reader.mController.mStyleManager.getNormalLC().mPaint.getTypeface());
	}

	@Test
	public void positionIsTheFirstLineShownAndOpensTheBookThere() throws Exception {
		ReaderHost host = open(null);
		assertEquals(0, position(host));
		page(host, 3);
		int shown = position(host);
		String line = host.lineAt(host.reader.mController.mCurrPos);
		assertTrue(shown > 0);
		// The first shown line begins at offset shown in FLAT, so the position is the start of
		// that line.
		assertTrue("offset of " + line, FLAT.startsWith(line, shown));

		// doAction 7 with Position before openBook opens at the line holding that character.
		int[][] cases = { { shown, shown }, { shown + 5, shown } };
		for (int[] c : cases) {
			host = open(c[0]);
			assertEquals(c[1], position(host));
			assertTrue(FLAT.startsWith(host.lineAt(host.reader.mController.mCurrPos), c[1]));
			// Callback 6 reports a 1-based PageId: the index of mCurrPos in mPageList plus one.
			assertEquals(host.chapter(1).mPageList.indexOf(host.reader.mController.mCurrPos) + 1, host.last(6).getInt("PageId"));
		}
	}

	@Test
	public void toFinishReleasesTheViewsAndStopsTheSplitThread() throws Exception {
		Set<Thread> before = PageSplitTest.splitThreads();
		ReaderHost host = open(null);
		Set<Thread> mine = PageSplitTest.splitThreads();
		mine.removeAll(before);
		assertEquals(1, mine.size());
		assertEquals(1, host.root.getChildCount());

		String cacheDir = host.activity.getCacheDir().getCanonicalPath();
		// Exactly one descriptor under the cache folder is open while the book is open.
		assertEquals(1, openFiles(cacheDir));

		host.host.toFinish();
		Thread thread = mine.iterator().next();
		thread.join(5000);
		assertFalse("split thread ended", thread.isAlive());
		assertEquals(0, host.root.getChildCount());
		assertEquals("book file closed", 0, openFiles(cacheDir));
	}

	/** This process's open files under the folder. */
	static long openFiles(String dir) throws Exception {
		long n = 0;
		// Lists /proc/self/fd, a Linux procfs folder whose entries resolve to the opened files, so
		// this works only where /proc exists.
		for (File fd : new File("/proc/self/fd").listFiles())
			n += fd.getCanonicalPath().startsWith(dir) ? 1 : 0;
		return n;
	}
}
