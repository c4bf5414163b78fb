/*
 * Tests chapter mode (ReaderHost(true)), where the host supplies chapters one at a time. Turning
 * past a chapter's end asks for the next one through callback 15, and doAction 20 delivers it.
 * doAction 34 updates the total or a chapter's text. A paid chapter shows a preview and an
 * IReaderPurchaseView, and a chapter's end draws an IReaderCommentView. Host answers the reader's
 * requests inside callbackAction. PurchaseView and CommentView record what the reader calls on
 * them and paint solid colours, so the tests can find them on screen by pixel count.
 */
package com.tencent.mttreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.mtt.external.reader.IReaderCommentView;
import com.tencent.mtt.external.reader.IReaderPurchaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NovelModeTest {
	/** A host that hands in its views when asked (callbacks 25 and 31) and fills a chapter on callback 9. */
	static class Host extends ReaderHost {
		IReaderPurchaseView pv;
		IReaderCommentView cv;
		String content9;

		Host() {
			super(true);
		}

		@Override
		public void callbackAction(int code, Object args, Object result) {
			// Records the callback through ReaderHost first, so tests still see it in callbacks().
			super.callbackAction(code, args, result);
			// Answers synchronously inside the callback: 25 gets the purchase view through
			// doAction 35, and 31 gets the comment view through doAction 40.
			if (code == 25)
				host.doAction(35, pv, null);
			else if (code == 31)
				host.doAction(40, cv, null);
			else if (code == 9 && content9 != null) {
				((Bundle) result).putString("Title", "第" + args + "章");
				((Bundle) result).putString("Content", content9);
			}
		}
	}

	static class PurchaseView implements IReaderPurchaseView {
		final List<String> calls = new ArrayList<String>();
		Bitmap cache;

		public void initLayout(int paymentType) {
			calls.add("initLayout " + paymentType);
		}

		public void prepareDrawingCache(int width) {
			// A solid blue cache 200 pixels high lets the test count the view on screen: W × 200
			// when drawn whole.
			cache = Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888);
			cache.eraseColor(Color.BLUE);
		}

		public Bitmap getDrawingCache() {
			return cache;
		}

		public void updateViewState(int price) {
			// Keeps each price once, so repeated state updates leave a single "price 30" entry and
			// the expected call list stays exact.
			if (!calls.contains("price " + price))
				calls.add("price " + price);
		}

		public boolean touchHandle(int x, int y, int action, int chapterId) {
			calls.add("touch " + action + " " + x + "," + y + " chapter " + chapterId);
			return true;
		}
	}

	static class CommentView extends View implements IReaderCommentView {
		int[] touch;
		String state;
		Bitmap cache;

		CommentView(Context context) {
			super(context);
		}

		public void initLayout() {
		}

		public void prepareDrawingCache(int width) {
			// Lays the view out at width × 120 to match its cache bitmap.
			layout(0, 0, width, 120);
			cache = Bitmap.createBitmap(width, 120, Bitmap.Config.ARGB_8888);
			cache.eraseColor(Color.RED);
		}

		public Bitmap getDrawingCache() {
			return cache;
		}

		public void updateViewState(String ad, String user, String comment, String post, int count, boolean tips) {
			state = ad + "|" + user + "|" + comment + "|" + post + "|" + count + "|" + tips;
		}

		public int touchHandle(int x, int y, int action) {
			touch = new int[] { action, x, y };
			// The test later expects Type 6 in callback 27, the value returned here.
			return 6;
		}
	}

	/** Paragraphs of 60 characters, n of them, each starting with its own letter. */
	static String body(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append((char) ('A' + i)).append(OpenBookTest.repeat("春眠不觉晓处处闻啼鸟", 6)).append('\n');
		return sb.toString();
	}

	static Bundle delivered(int id, boolean state, String title, String content) {
		Bundle b = new Bundle();
		b.putInt("ChapterID", id);
		b.putBoolean("State", state);
		// Without a title, neither Title nor Content is put; this is the shape of a failed
		// delivery or of one filled through callback 9.
		if (title != null) {
			b.putString("Title", title);
			b.putString("Content", content);
		}
		return b;
	}

	static void turn(ReaderHost host, int action) {
		host.host.doAction(action, null, null);
		// 800 ms of frames lets a page-turn animation finish before the next check.
		host.frames(800);
	}

	@Test
	public void nextChapterIsAskedForDeliveredAndTold() throws Exception {
		ReaderHost host = new ReaderHost(true);
		host.openChapter(1, 3, "第一章", body(12), null);
		int pages = host.chapter(1).mPageList.size();
		assertTrue(pages > 1);
		// pages − 1 turns reach the last page without leaving the chapter, so no chapter is asked
		// for yet.
		for (int i = 1; i < pages; i++)
			turn(host, 17);
		assertEquals(0, host.callbacks(15).size());

		// Past the chapter's end chapter 2 is asked for, with loading shown.
		turn(host, 17);
		assertEquals(2, host.last(15).getInt("ChapterId"));
		assertEquals(1, host.callbacks(16).size());
		// A failed delivery lets it be asked for again.
		host.host.doAction(20, delivered(2, false, null, null), null);
		turn(host, 17);
		assertEquals(2, host.callbacks(15).size());
		assertEquals(2, host.callbacks(16).size());

		// A successful delivery while waiting moves straight to chapter 2's start (paragraph 0,
		// offset 0) and fires callback 17 once.
		host.host.doAction(20, delivered(2, true, "第二章", body(3)), null);
		host.frames(800);
		assertEquals(1, host.callbacks(17).size());
		assertEquals(new ReaderPos(2, 0, 0), host.reader.mController.mCurrPos);
		assertEquals(2, host.callbacks(10).get(host.callbacks(10).size() - 1)[1]);
		assertEquals("第二章", host.lineAt(new ReaderPos(2, 0, 0)));

		// doAction 34: a new total, then new text for chapter 1 (not shown) and for chapter 2 (shown).
		Bundle total = new Bundle();
		total.putInt("TotalChapter", 5);
		host.host.doAction(34, total, null);
		// getChapterNum is one more than TotalChapter: 5 gives 6 here, and 2 gives 3 below.
		assertEquals(6, host.reader.mController.getChapterNum());
		host.host.doAction(34, delivered(1, true, "新第一章", "新的内容。"), null);
		assertEquals(Arrays.asList("新第一章", "新的内容。"), OpenBookTest.paragraphs(host.chapter(1)));
		// Chapter 2 is on screen, so its new text is held back: the old title is still drawn and
		// the chapter is marked dirty.
		host.host.doAction(34, delivered(2, true, "新第二章", "新的内容。"), null);
		assertEquals("第二章", host.lineAt(new ReaderPos(2, 0, 0)));
		assertTrue(host.chapter(2).mIsDirty);
		// A smaller total ends the book at chapter 2: its end gives callback 14, nothing is asked for.
		total.putInt("TotalChapter", 2);
		host.host.doAction(34, total, null);
		assertEquals(3, host.reader.mController.getChapterNum());
		turn(host, 17);
		assertEquals(1, host.callbacks(14).size());
		// Callback 15 stays at the 2 earlier requests.
		assertEquals(2, host.callbacks(15).size());

		// An empty title clears chapter 1, which has no comment view; asked for again, it is split.
		host.host.doAction(34, delivered(1, true, "", ""), null);
		// With chapter 1 cleared, turning back (18) asks for it again through callback 15.
		assertEquals(null, host.chapter(1));
		turn(host, 18);
		assertEquals(1, host.last(15).getInt("ChapterId"));
		host.host.doAction(20, delivered(1, true, "第一章", body(3)), null);
		PageSplitTest.waitSplit(host);
	}

	@Test
	public void previousChapterDeliveredWithoutTextIsFilledThroughCallback9() {
		Host host = new Host();
		host.openChapter(2, 3, "第二章", body(3), null);
		turn(host, 18);
		assertEquals(1, host.last(15).getInt("ChapterId"));
		// The host answers callback 9 with no title: the chapter may be asked for again.
		host.host.doAction(20, delivered(1, true, null, null), null);
		assertEquals(1, host.callbacks(9).size());
		turn(host, 18);
		assertEquals(2, host.callbacks(15).size());

		// Now callback 9 fills 12 paragraphs under the title 第1章, enough for several pages.
		host.content9 = body(12);
		host.host.doAction(20, delivered(1, true, null, null), null);
		host.frames(800);
		assertEquals(1, host.reader.mController.mCurrPos.mChapterId);
		assertEquals(1, host.callbacks(10).get(host.callbacks(10).size() - 1)[1]);
		assertEquals("第1章", host.lineAt(new ReaderPos(1, 0, 0)));
		// Reached by turning back from chapter 2, chapter 1 opens at its last page, so the
		// paragraph is past 0.
		assertTrue("the last page of chapter 1", host.reader.mController.mCurrPos.mParaId > 0);
	}

	@Test
	public void paidChapterShowsPreviewAndPurchaseView() {
		Host host = new Host();
		PurchaseView pv = new PurchaseView();
		host.pv = pv;
		String content = body(8);
		Bundle chapter = new Bundle();
		chapter.putString("Chapter", "第一章");
		chapter.putString("Content", content);
		chapter.putInt("ChapterID", 1);
		chapter.putInt("TotalChapter", 3);
		chapter.putInt("ChapterType", 1);
		chapter.putInt("Price", 30);
		host.host.doAction(19, chapter, null);
		Bitmap screen = host.frames(100);

		assertEquals(1, host.callbacks(25).size());
		// The preview is the first 200 characters of title plus content; newlines count toward the
		// 200 and are then removed, because paragraphs hold no line ends.
		String preview = ("第一章\n" + content).substring(0, 200).replace("\n", "");
		assertEquals(preview, String.join("", OpenBookTest.paragraphs(host.chapter(1))));
		// The purchase view is drawn whole, below all the text.
		assertEquals(ReaderHost.W * 200, ReaderHost.count(screen, Color.BLUE));
		int top = 0;
		// Walks down the middle column to the first blue row, the purchase view's top.
		while (screen.getPixel(ReaderHost.W / 2, top) != Color.BLUE)
			top++;
		assertTrue(ReaderHost.count(Bitmap.createBitmap(screen, 0, 0, ReaderHost.W, top), ReaderHost.FONT_COLOR) > 200);
		assertEquals(0, ReaderHost.count(Bitmap.createBitmap(screen, 0, top, ReaderHost.W, ReaderHost.H - top), ReaderHost.FONT_COLOR));

		host.touch(MotionEvent.ACTION_DOWN, 100, top + 50);
		host.touch(MotionEvent.ACTION_UP, 100, top + 50);
		// touchHandle gets view coordinates (top + 50 becomes y 50) and the chapter id; actions 0
		// and 1 are ACTION_DOWN and ACTION_UP.
		assertEquals(Arrays.asList("initLayout 1", "price 30", "touch 0 100,50 chapter 1", "touch 1 100,50 chapter 1"),
				pv.calls);
		assertTrue("still unpaid", host.chapter(1).isSpecialChapter());
	}

	@Test
	public void commentAreaIsDrawnAfterTheTextAndReportsAdTapsAndExposure() {
		Host host = new Host();
		CommentView cv = new CommentView(host.activity);
		host.cv = cv;
		Bundle extra = new Bundle();
		extra.putBoolean("ShowAD", true);
		extra.putString("ADContent", "ad text");
		extra.putString("ADURL", "http://ad/click");
		extra.putString("ADExposeUrl", "http://ad/expose");
		extra.putString("CommentUsername1", "ReaderName10");
		extra.putString("CommentContent1", "good");
		extra.putInt("QuanPostCount", 7);
		host.openChapter(1, 1, "第一章", body(8), extra);
		assertEquals(1, host.callbacks(31).size());
		// The ad exposure (callback 29) is not reported before the chapter's end is shown.
		assertEquals(0, host.callbacks(29).size());

		// Turning to the page with the chapter's end shows the ad.
		for (int i = 1; i < host.chapter(1).mPageList.size(); i++)
			turn(host, 17);
		assertEquals("http://ad/expose", host.last(29).getString("ADExposeUrl"));
		// The user name is cut to its first 8 characters plus "*", the absent post field shows
		// "讨论", and tips is false.
		assertEquals("ad text|ReaderNa*|good|讨论|7|false", cv.state);
		Bitmap screen = host.draw();
		// Drawn whole (at a fractional y, so its edge rows may blend), in the text's width.
		assertEquals(440 * 120, ReaderHost.count(screen, Color.RED), 440 * 2);
		int top = 0;
		while (screen.getPixel(ReaderHost.W / 2, top) != Color.RED)
			top++;
		assertEquals(0, ReaderHost.count(Bitmap.createBitmap(screen, 0, top, ReaderHost.W, ReaderHost.H - top), ReaderHost.FONT_COLOR));

		host.touch(MotionEvent.ACTION_DOWN, 120, top + 30);
		host.touch(MotionEvent.ACTION_UP, 120, top + 30);
		// In the view's own coordinates (its bitmap is drawn on the text's baseline, a few pixels off).
		assertEquals(MotionEvent.ACTION_UP, cv.touch[0]);
		// x 120 on screen becomes 100 in the view, so the view is drawn 20 pixels from the left
		// edge.
		assertEquals(100, cv.touch[1]);
		assertEquals(30, cv.touch[2], 4);
		Bundle click = host.last(27);
		assertEquals(6, click.getInt("Type"));
		assertEquals("http://ad/click", click.getString("URL"));
		assertFalse(click.getBoolean("ADDownload"));
	}
}
