/*
 * Tests chapter extraction through doAction 36: the file path goes in a Bundle, and each chapter
 * found comes back as a callback 28 whose Bundle carries ChapterID, Title and Content. extract()
 * flattens these to "id|title|content" strings in callback order, so whole lists can be compared.
 */
package com.tencent.mttreader;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtractChaptersTest {
	static List<String> extract(ReaderHost host, String path) {
		Bundle file = new Bundle();
		file.putString("FilePath", path);
		host.host.doAction(36, file, null);
		List<String> ret = new ArrayList<String>();
		for (Object[] call : host.callbacks(28)) {
			Bundle chapter = (Bundle) call[1];
			ret.add(chapter.getInt("ChapterID") + "|" + chapter.getString("Title") + "|" + chapter.getString("Content"));
		}
		return ret;
	}

	@Test
	public void splitsGbkFileAtChapterHeadings() throws Exception {
		ReaderHost host = new ReaderHost(false);
		File book = host.writeFile("序言写在前面。\r\n\r\n第一章 山行\r\n远上寒山石径斜。\r\n白云生处有人家。\r\n第12章\r\n停车坐爱枫林晚。\r\n"
				+ "Chapter 3 Frost\r\n霜叶红于二月花。", "GBK");
		// Text before the first heading becomes chapter 1, titled with the file name minus ".txt".
		String name = book.getName().replace(".txt", "");
		// Numbered headings in Chinese or Arabic digits and "Chapter 3" headings all split; the
		// CRLF inside chapter 2 comes back as "\n".
		assertEquals(Arrays.asList("1|" + name + "|序言写在前面。", "2|第一章 山行|远上寒山石径斜。\n白云生处有人家。",
				"3|第12章|停车坐爱枫林晚。", "4|Chapter 3 Frost|霜叶红于二月花。"), extract(host, book.getPath()));
	}

	@Test
	public void headingRulesAndMissingFile() throws Exception {
		ReaderHost host = new ReaderHost(false);
		// No preface chapter when the file starts with a heading; a long line that starts like a
		// heading is text.
		File book = host.writeFile("第三回 相逢\n第三回里说的是两人在江边相逢以后一同进城去寻访旧友的事情，一路上风雨不停\n卷二\n完。", "UTF-8");
		assertEquals(Arrays.asList("1|第三回 相逢|第三回里说的是两人在江边相逢以后一同进城去寻访旧友的事情，一路上风雨不停", "2|卷二|完。"),
				extract(host, book.getPath()));

		// Clears the recorded calls so the missing-file check counts only its own callback 28s, of
		// which none are expected.
		host.calls.clear();
		assertEquals(0, extract(host, "/no/such/book.txt").size());
	}
}
