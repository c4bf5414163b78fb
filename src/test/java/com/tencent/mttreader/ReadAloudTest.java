package com.tencent.mttreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
	/** 30 paragraphs of 20 to 140 characters, each starting with its own number. */
	static String book() {
		// i % 7 * 2 binds as (i % 7) * 2, so the repeat count cycles 1, 3, 5 … 13: paragraph 3
		// repeats the phrase 7 times, paragraph 7 once again.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 30; i++)
			sb.append(i).append("号").append(OpenBookTest.repeat("春眠不觉晓，处处闻啼鸟。", 1 + i % 7 * 2)).append("\n");
		return sb.toString();
	}

	static Bundle pos(int chapter, int para) {
		Bundle b = new Bundle();
		b.putInt("ChapterId", chapter);
		b.putInt("ParaId", para);
		return b;
	}

	static Bundle read(ReaderHost host, int chapter, int para) {
		Bundle result = new Bundle();
		// Action 41 answers in result: the position to read from next (ChapterId, ParaId) and a
		// List of entries, each a page mark (Type 1) or a piece of paragraph text.
		host.host.doAction(41, pos(chapter, para), result);
		return result;
	}

	static String text(ReaderCoreData rcd, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++)
			sb.append(rcd.getParagraphById(i).getContent(0, -1));
		return sb.toString();
	}

	/** Character offset of a page start in its chapter. */
	static int offset(ReaderCoreData rcd, ReaderPos pos) {
		// Text of all paragraphs before the page's paragraph, plus where its first line starts
		// inside that paragraph.
		return text(rcd, 0, pos.mParaId).length() + rcd.getParagraphById(pos.mParaId).getLineById(pos.mLineId).mLineStart;
	}

	/** Rows of the screen that changed between two frames. */
	static List<Integer> changedRows(Bitmap before, Bitmap after) {
		List<Integer> rows = new ArrayList<Integer>();
		// Both bitmaps must be the same size; the break counts each row once, at its first
		// differing pixel.
		for (int y = 0; y < before.getHeight(); y++)
			for (int x = 0; x < before.getWidth(); x++)
				if (before.getPixel(x, y) != after.getPixel(x, y)) {
					rows.add(y);
					break;
				}
		return rows;
	}

	/**
	 * Highlights the paragraph, then compares with no highlight (chapter -1): only its lines change.
	 * Returns the paragraph's top on the screen.
	 */
	static float assertHighlighted(ReaderHost host, int para) {
		host.host.doAction(42, pos(1, para), null);
		// The copy is needed because frames() returns the one screen bitmap it redraws; without it
		// both frames would be the same object and no row would differ.
		Bitmap lit = host.frames(400).copy(Bitmap.Config.ARGB_8888, false);
		host.host.doAction(42, pos(-1, -1), null);
		List<Integer> rows = changedRows(lit, host.frames(100));
		ReaderParagraph p = host.chapter(1).getParagraphById(para);
		ReaderLine first = p.getLineById(0), last = p.getLineById(p.getLineCount() - 1);
		// The baseline on screen: page mode keeps it in mPageYPos, scroll mode in mLineYPos.
		boolean scroll = host.reader.mController.mScrollMode;
		int scrollY = host.view().getScrollY();
		float top = (scroll ? first.mLineYPos - scrollY : first.mPageYPos) - first.mAscent;
		float bottom = (scroll ? last.mLineYPos - scrollY : last.mPageYPos) + last.mDescent;
		// More than half the paragraph's height must change, and every changed row must lie within
		// 2 px of its ascent-to-descent band.
		assertTrue(rows.size() + " rows for " + top + ".." + bottom, rows.size() > (bottom - top) / 2);
		for (int y : rows)
			assertTrue(y + " outside " + top + ".." + bottom, y >= top - 2 && y <= bottom + 2);
		return top;
	}

	@Test
	public void pageModeGivesParagraphsWithPageMarksAndHighlights() throws Exception {
		ReaderHost host = new ReaderHost(false);
		host.openText(book(), "UTF-8");
		ReaderCoreData rcd = host.chapter(1);

		Bundle result = read(host, 1, 0);
		assertEquals(1, result.getInt("ChapterId"));
		int next = result.getInt("ParaId");
		// The k-th page mark sits where page k+1 starts; the text read is the paragraphs before next.
		StringBuilder read = new StringBuilder();
		// mPageList.get(0) is the chapter's first page, so the first mark is compared with page 1.
		int page = 1;
		for (Bundle b : result.<Bundle>getParcelableArrayList("List")) {
			if (b.getInt("Type") == 1)
				assertEquals(offset(rcd, rcd.mPageList.get(page++)), read.length());
			else {
				assertEquals(1, b.getInt("ChapterId"));
				assertTrue(text(rcd, b.getInt("ParaId"), b.getInt("ParaId") + 1).contains(b.getString("Content")));
				read.append(b.getString("Content"));
			}
		}
		// page starts at 1 and goes up once per mark, so more than 2 means at least two marks.
		assertTrue("two page marks", page > 2);
		assertEquals(text(rcd, 0, next), read.toString());

		// From the last page on, the chapter is read to its end and the next chapter follows.
		ReaderPos lastPage = rcd.mPageList.get(rcd.mPageList.size() - 1);
		// Starts after the last page's first paragraph, so the answer runs to the chapter's end.
		result = read(host, 1, lastPage.mParaId + 1);
		List<Bundle> list = result.getParcelableArrayList("List");
		assertEquals(2, result.getInt("ChapterId"));
		assertEquals(0, result.getInt("ParaId"));
		assertEquals(1, list.get(list.size() - 1).getInt("Type"));
		// The last entry is a page mark; the one before it holds paragraph 29, the book's last.
		assertEquals(text(rcd, 29, 30), list.get(list.size() - 2).getString("Content"));
		// The book has no chapter 2: nothing more is read.
		result = read(host, 2, 0);
		assertEquals(2, result.getInt("ChapterId"));
		assertTrue(result.getParcelableArrayList("List").isEmpty());

		assertHighlighted(host, 2);
	}

	@Test
	public void scrollModeGivesParagraphsAndScrollsToTheHighlight() throws Exception {
		ReaderHost host = new ReaderHost(false);
		host.openText(book(), "UTF-8");
		// Action 23 with true switches to scroll mode; there are no page marks after it.
		host.host.doAction(23, true, null);
		host.frames(100);
		ReaderCoreData rcd = host.chapter(1);

		Bundle result = read(host, 1, 3);
		assertEquals(1, result.getInt("ChapterId"));
		// From paragraph 3 one answer covers paragraphs 3 to 12, and 13 comes back as the next to
		// read.
		assertEquals(13, result.getInt("ParaId"));
		StringBuilder read = new StringBuilder();
		for (Bundle b : result.<Bundle>getParcelableArrayList("List")) {
			assertEquals(0, b.getInt("Type"));
			read.append(b.getString("Content"));
		}
		assertEquals(text(rcd, 3, 13), read.toString());
		// Reading stops at the end of the book.
		result = read(host, 1, 25);
		assertEquals(2, result.getInt("ChapterId"));
		assertEquals(0, result.getInt("ParaId"));
		read.setLength(0);
		for (Bundle b : result.<Bundle>getParcelableArrayList("List"))
			read.append(b.getString("Content"));
		assertEquals(text(rcd, 25, 30), read.toString());

		// The paragraph cut by the screen's bottom is brought to the top, then highlighted.
		IReaderView view = host.reader.mController.mView;
		// y = H - 40 is the top of the bottom margin, so this finds the paragraph cut by the text
		// area's lower edge.
		int para = view.findPosByY(view.getCurrPos(), ReaderHost.H - 40, true).mParaId;
		assertTrue(para > 0);
		// The highlighted paragraph's top must land at the 40 px top margin, within 1 px.
		assertEquals(40, assertHighlighted(host, para), 1);
	}
}
