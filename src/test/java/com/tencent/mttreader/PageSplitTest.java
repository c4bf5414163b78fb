package com.tencent.mttreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PageSplitTest {
	// Paragraphs of 4 to 8 numbered sentences, so that every line's text is found once in the book.
	static final String[] PARAS = new String[30];
	static {
		for (int i = 0; i < PARAS.length; i++) {
			StringBuilder sb = new StringBuilder();
			// 4 + i % 5 gives 4 to 8 sentences: paragraph 0 has 4, paragraph 4 has 8, paragraph 5
			// has 4 again.
			for (int j = 0; j < 4 + i % 5; j++)
				sb.append("Part ").append(i).append('.').append(j).append(" of the tale runs on and on. ");
			// trim drops the space after the last sentence, so paragraphs join in FLAT with no
			// space between them.
			PARAS[i] = sb.toString().trim();
		}
	}
	static final String TEXT = String.join("\n", PARAS);
	// The book as the reader counts characters: paragraphs without their line ends.
	static final String FLAT = String.join("", PARAS);

	/** Opens the book, at a Position if one is given, and waits until its pages are split. */
	static ReaderHost open(Integer position) throws Exception {
		ReaderHost host = new ReaderHost(false);
		if (position != null) {
			Bundle args = new Bundle();
			args.putInt("Position", position);
			// The Position is passed in before openBook, which then opens at it.
			host.host.doAction(7, args, null);
		}
		// The worker is held during openBook, so the split ends after it and reports through the UI thread.
		PageSplitService service = host.reader.mController.mService;
		service.pauseTask();
		host.host.openBook(host.writeFile(TEXT, "UTF-8").getPath(), host.activity.getCacheDir().getPath());
		service.resumeTask();
		waitSplit(host);
		return host;
	}

	static void page(ReaderHost host, int page) {
		Bundle args = new Bundle();
		args.putInt("Page", page);
		host.host.doAction(7, args, null);
		host.frames(32);
	}

	static int position(ReaderHost host) {
		Bundle result = new Bundle();
		host.host.doAction(8, null, result);
		return result.getInt("Position");
	}

	/** Waits until the split thread has split chapter 1 again and its result has reached the view. */
	static void waitSplit(ReaderHost host) throws Exception {
		// Up to 2000 rounds of 10 ms, about 20 s. The main looper runs between sleeps so that
		// messages posted by the worker reach the view.
		for (int i = 0; i < 2000 && !host.chapter(1).mPageSplited; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		assertTrue("split", host.chapter(1).mPageSplited);
		// The worker sets mPageSplited and posts its message in one block synchronized on itself.
		synchronized (host.reader.mController.mService) {
		}
		// Draws the view so that it reflects the new pages.
		host.frames(32);
	}

	/** Page starts are in order from the chapter start, each page drawn from its start reaches the next. */
	static void checkPages(ReaderHost host) {
		ReaderCoreData rcd = host.chapter(1);
		List<ReaderPos> pages = rcd.mPageList;
		assertEquals(new ReaderPos(1, 0, 0), pages.get(0));
		for (int i = 0; i < pages.size(); i++) {
			// Laid out from its own start, each page must end at the next recorded start or beyond
			// it; ending earlier would leave a line shown on no page.
			ReaderPos end = host.reader.mController.findNextPageStart(pages.get(i));
			if (i + 1 < pages.size()) {
				assertTrue("order " + pages, pages.get(i).lessThan(pages.get(i + 1)));
				assertFalse("line skipped after page " + (i + 1) + ": " + pages, end.lessThan(pages.get(i + 1)));
			} else
				assertTrue("last page reaches the end", rcd.isLastParagraph(end.mParaId));
		}
		assertTrue("view on a page start", pages.contains(host.reader.mController.mCurrPos));
	}

	@Test
	public void splitsTheBookIntoPagesWithoutSkippingLines() throws Exception {
		ReaderHost host = open(null);
		// The pages as found going forward from the start.
		int count = 1;
		ReaderPos pos = new ReaderPos(1, 0, 0), next;
		// Stops when a step makes no progress or reaches the last paragraph; count then equals the
		// PageCount from callback 6.
		while (!(next = host.reader.mController.findNextPageStart(pos)).equals(pos) && !host.chapter(1).isLastParagraph(next.mParaId)) {
			count++;
			pos = next;
		}
		assertTrue(count > 4);
		Bundle page = host.last(6);
		assertEquals(1, page.getInt("ChapterId"));
		assertEquals(1, page.getInt("PageId"));
		assertEquals(count, page.getInt("PageCount"));
		checkPages(host);
	}

	@Test
	public void doAction7PageGoesToThatPage() throws Exception {
		ReaderHost host = open(null);
		List<ReaderPos> pages = host.chapter(1).mPageList;
		// A copy, so that later frames cannot change it.
		Bitmap first = host.frames(32).copy(Bitmap.Config.ARGB_8888, false);
		page(host, 3);
		// Page numbers are 1-based: page 3 is mPageList index 2.
		assertEquals(pages.get(2), host.reader.mController.mCurrPos);
		assertFalse("page 3 drawn", first.sameAs(host.screen));
		// Pages out of range leave the reader where it is.
		page(host, 0);
		// 0 and size + 1 lie just outside the valid range 1 to size.
		page(host, pages.size() + 1);
		assertEquals(pages.get(2), host.reader.mController.mCurrPos);
	}

	static Set<Thread> splitThreads() {
		Set<Thread> ret = new HashSet<Thread>();
		// Split workers are found by their thread name.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("PageSplitService"))
				ret.add(t);
		return ret;
	}

	static boolean inWait(Thread t) {
		for (StackTraceElement e : t.getStackTrace())
			if (e.getClassName().equals("java.lang.Object") && e.getMethodName().startsWith("wait"))
				return true;
		return false;
	}

	@Test
	public void fontChangesWhilePausedSplitOnlyTheLastLayoutAroundTheLineShown() throws Exception {
		Set<Thread> before = splitThreads();
		ReaderHost host = open(null);
		Set<Thread> mine = splitThreads();
		mine.removeAll(before);
		Thread worker = mine.iterator().next();
		page(host, 4);
		int shown = position(host);
		PageSplitService service = host.reader.mController.mService;

		// The worker takes the first task and holds; the second font change must stop it, the third
		// must drop the second's queued task: each anchors at another line.
		service.pauseTask();
		host.host.doAction(9, 36, null);
		// Allows up to 5 s for the worker to reach its wait.
		for (int i = 0; i < 500 && !inWait(worker); i++)
			Thread.sleep(10);
		assertTrue("worker holds", inWait(worker));
		host.host.doAction(9, 30, null);
		host.host.doAction(9, 20, null);
		// Gives the worker 200 ms to react; while it is paused, no split may finish.
		Thread.sleep(200);
		host.frames(32);
		assertFalse("paused", host.chapter(1).mPageSplited);

		service.resumeTask();
		waitSplit(host);
		// After the three changes, the line shown must still be the one shown before them.
		assertEquals(shown, position(host));
		checkPages(host);
	}
}
