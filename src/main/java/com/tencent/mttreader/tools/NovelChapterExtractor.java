/*
 * Reads a TXT file as paragraphs through ReaderCoreData and groups them into chapters at lines
 * that match the heading pattern. Text before the first heading becomes a chapter titled by the
 * file name, and each chapter goes to the reader as a Bundle with ChapterID, Title and Content.
 */
package com.tencent.mttreader.tools;

import android.os.Bundle;

import com.tencent.mttreader.MTTReader;
import com.tencent.mttreader.ReaderCore;
import com.tencent.mttreader.ReaderCoreData;
import com.tencent.mttreader.ReaderInput;
import com.tencent.mttreader.ReaderParagraph;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Splits a TXT file into chapters at heading lines such as "第一章 标题", "第三回", "卷二" or
 * "Chapter 3", and hands each chapter to the reader.
 */
public class NovelChapterExtractor {
	/**
	 * A longer line is body text even if its start matches a heading.
	 */
	private static final int MAX_TITLE_LENGTH = 30;
	/**
	 * The whole trimmed line must match, and any rest must start with a non-word character; e.g.
	 * "Chapter 12: Start" and "第三回 风雪" match, "chapter 3x" does not.
	 */
	private static final Pattern TITLE = Pattern.compile(
			"(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章回节卷集部篇]|卷[0-9０-９零〇一二两三四五六七八九十百千万]+|chapter\\s*[0-9]+)(\\W.*)?",
			Pattern.CASE_INSENSITIVE);

	private MTTReader mReader;
	private int mChapterId;

	public NovelChapterExtractor(MTTReader reader) {
		mReader = reader;
	}

	public void Extract(String filePath, String encoding) {
		try {
			// With no encoding given, it is detected from the file.
			if (encoding == null)
				encoding = MTTReader.detectEncoding(filePath);
			//只保留段落文本
			ReaderCoreData rcd = new ReaderCoreData(null, new ReaderCore(), encoding, 0);
			rcd.mExtractorMode = true;
			rcd.mInput = new ReaderInput(new File(filePath));

			//第一个标题之前的文字自成一章，以文件名为标题
			String title = new File(filePath).getName().replaceFirst("\\.[^.]*$", "");
			boolean preface = true;
			StringBuilder content = new StringBuilder();
			ReaderParagraph para;
			// Paragraphs are read by id from 0 until none is returned.
			for (int i = 0; (para = rcd.getParagraphById(i)) != null; i++) {
				String text = para.getStringContent().trim();
				// A heading closes the chapter gathered so far and starts a new one under this
				// title.
				if (text.length() <= MAX_TITLE_LENGTH && TITLE.matcher(text).matches()) {
					notifyChapter(title, content, preface);
					preface = false;
					title = text;
					content.setLength(0);
				} else {
					// Body text keeps its untrimmed paragraph text, one paragraph per line.
					content.append(para.getStringContent()).append('\n');
				}
			}
			// The text after the last heading is sent as the final chapter.
			notifyChapter(title, content, preface);
			rcd.mInput.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	//没有正文的前言不算一章
	private void notifyChapter(String title, StringBuilder content, boolean preface) {
		// Only the preface is dropped when empty; a heading with no text under it is still sent as
		// a chapter.
		if (preface && content.toString().trim().isEmpty())
			return;
		Bundle bundle = new Bundle();
		// Ids start at 1 and rise for each chapter sent; the field is not reset, so a second
		// Extract on the same instance continues the count.
		bundle.putInt("ChapterID", ++mChapterId);
		bundle.putString("Title", title);
		bundle.putString("Content", content.toString());
		mReader.notifyExtractorChapter(bundle);
	}
}
