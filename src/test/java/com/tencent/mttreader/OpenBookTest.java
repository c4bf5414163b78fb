/*
 * Tests opening plain-text books and splitting text. A GBK or UTF-8 file with CRLF line ends must
 * come back as the same paragraphs. A closed input must end reading instead of hanging, and a
 * missing file reports openBookFailed and 10008 in callback 19. A novel chapter drops leading
 * ideographic spaces and blank lines, and LineBreaker marks each character for line breaking.
 * paragraphs() reads a ReaderCoreData by id from 0 until getParagraphById returns null.
 */
package com.tencent.mttreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {
	static String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(s);
		return sb.toString();
	}

	// Two long lines, so that one of them spans the 1024-byte chunk border in GBK and in UTF-8.
	static final String[] PARAS = { "第一章 开始", "", repeat("春眠不觉晓，处处闻啼鸟。", 25), repeat("夜来风雨声，花落知多少。", 25), "The end." };

	static List<String> paragraphs(ReaderCoreData rcd) {
		List<String> ret = new ArrayList<String>();
		ReaderParagraph p;
		for (int i = 0; (p = rcd.getParagraphById(i)) != null; i++)
			ret.add(p.getContent(0, p.mLength));
		return ret;
	}

	void openAndCheck(String charset) throws Exception {
		ReaderHost host = new ReaderHost(false);
		host.openText(String.join("\r\n", PARAS), charset);

		// Callback 19's third argument is 0 on success, against 10008 for a missing file below.
		assertEquals(0, host.callbacks(19).get(0)[2]);
		assertEquals(Arrays.asList(PARAS), paragraphs(host.chapter(1)));
		assertTrue("text drawn", ReaderHost.count(host.draw(), ReaderHost.FONT_COLOR) > 200);
		assertEquals(1, host.callbacks(12).size());
	}

	@Test
	public void opensGbkAndUtf8FilesWithCrLfAcrossChunks() throws Exception {
		openAndCheck("GBK");
		openAndCheck("UTF-8");
	}

	@Test
	public void aReadErrorEndsTheText() throws Exception {
		ReaderHost host = new ReaderHost(false);
		ReaderCoreData rcd = new ReaderCoreData(null, new ReaderCore(), "utf-8", 0);
		rcd.mInput = new ReaderInput(host.writeFile(PARAS[2], "UTF-8"));
		// Closing the input before the first read makes reading fail; the paragraph lookup must
		// then return rather than wait for more text.
		rcd.mInput.close();
		Thread reader = new Thread(() -> rcd.getParagraphById(1));
		// As a daemon thread it cannot keep the JVM alive if the read hangs, and join(5000) bounds
		// the wait.
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		assertFalse("read ended", reader.isAlive());
	}

	@Test
	public void missingFileFailsCleanly() {
		ReaderHost host = new ReaderHost(false);
		host.host.openBook("/no/such/book.txt", "/tmp");
		assertEquals(1, host.callbacks("openBookFailed").size());
		assertEquals(10008, host.callbacks(19).get(0)[2]);
	}

	@Test
	public void novelChapterDropsLeadingIdeographicSpacesAndBlankLines() {
		ReaderHost host = new ReaderHost(true);
		host.openChapter(1, 1, "第一章", "\u3000\u3000第一段。\n\n  \n\u3000\u3000第二段。  \r\n\u3000\u3000", null);
		assertEquals(Arrays.asList("第一章", "第一段。", "第二段。"), paragraphs(host.chapter(1)));
	}

	static byte[] breaks(String s) {
		byte[] b = new byte[s.length()];
		// setLineBreaks fills one byte per char of the range 0 to length, so b is sized to
		// s.length().
		new LineBreaker().setLineBreaks(s.toCharArray(), 0, s.length(), b);
		return b;
	}

	@Test
	public void lineBreaksFollowChineseAndEnglishRules() {
		// Chinese breaks between characters, never before "，" or "。" or after "“".
		assertArrayEquals(new byte[] { 1, 2, 1, 2, 1, 2, 2, 1, 1 }, breaks("他说，“好的。”走"));
		// English breaks only after the space that ends a word.
		assertArrayEquals(new byte[] { 2, 2, 1, 2, 2, 1 }, breaks("ab cd."));
	}
}
