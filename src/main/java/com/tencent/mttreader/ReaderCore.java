/*
 * Turns raw text, as chars or as encoded bytes, into the chapter's paragraphs one chunk at a time.
 * Each line feed closes a line that starts with the carried prefix, and addLine turns it into a
 * paragraph whose span runs from the previous line's end offset to just past the feed. The offset
 * passed in is the chunk's position in the whole input, so chunks must come in order.
 */
package com.tencent.mttreader;

import java.io.UnsupportedEncodingException;

/**
 * Splits text into paragraphs at line ends, one chunk at a time. What follows the last line end
 * of a chunk is kept in the chapter's prefix buffer until the next chunk ends it.
 */
public class ReaderCore {
	private LineBreaker mLineBreaker = new LineBreaker();

	public LineBreaker getLineBreak() {
		return mLineBreaker;
	}

	public void parseBufferToParagraph(char[] buff, int offset, int len, ReaderCoreData rcd) {
		int start = 0;
		for (int i = 0; i < len; i++) {
			// Skipping happens only at a line's start with nothing carried over; moving mEndByte
			// past the skipped character keeps it out of the next paragraph's span.
			if (rcd.mSkipWhiteSpace && rcd.mPrefixBuffLen == 0 && start == i && Character.isWhitespace(buff[i])) {
				//行首空白（含全角空格、空行）直接跳过
				start = i + 1;
				rcd.mEndByte = offset + start;
			} else if (buff[i] == '\n') {
				// Text carried from the previous chunk goes in front of this line.
				char[] line = join(rcd.mPrefixBuffChar, rcd.mPrefixBuffLen, buff, start, i - start);
				addLine(rcd, new String(line), offset + i + 1);
				start = i + 1;
			}
		}
		// The unfinished tail becomes the new prefix; when the chunk ends with a line feed it is
		// empty.
		rcd.mPrefixBuffChar = join(rcd.mPrefixBuffChar, rcd.mPrefixBuffLen, buff, start, len - start);
		rcd.mPrefixBuffLen = rcd.mPrefixBuffChar.length;
	}

	public void parseBufferToParagraph(byte[] buff, int offset, int len, ReaderCoreData rcd) throws UnsupportedEncodingException {
		String encoding = rcd.mEncoding.toLowerCase();
		//UTF-16 的换行占两个字节，从偶数位置开始；BE 时 0x0A 在第二个字节
		int step = encoding.startsWith("utf-16") ? 2 : 1;
		int lf = encoding.equals("utf-16be") ? 1 : 0;
		int start = 0;
		for (int i = 0; i + step <= len; i++) {
			// E.g. a UTF-16LE line feed is the bytes 0A 00 at an even absolute offset, UTF-16BE is
			// 00 0A; using offset + i keeps this right when a chunk starts at an odd byte. With
			// step 1, every 0x0A byte ends a line.
			if ((offset + i) % step == 0 && buff[i + lf] == '\n' && (step == 1 || buff[i + 1 - lf] == 0)) {
				byte[] line = join(rcd.mPrefixBuff, rcd.mPrefixBuffLen, buff, start, i - start);
				// endByte points just past the line feed, one byte or two.
				addLine(rcd, new String(line, rcd.mEncoding), offset + i + step);
				start = i + step;
			}
		}
		rcd.mPrefixBuff = join(rcd.mPrefixBuff, rcd.mPrefixBuffLen, buff, start, len - start);
		rcd.mPrefixBuffLen = rcd.mPrefixBuff.length;
	}

	//去掉行尾的 \r；mSkipWhiteSpace 时行首空白已在读取时跳过，再去掉行尾空白，且不添加空段落
	private void addLine(ReaderCoreData rcd, String text, int endByte) {
		int end = text.length();
		// Removes the carriage return of a CR LF ending.
		if (end > 0 && text.charAt(end - 1) == '\r')
			end--;
		while (rcd.mSkipWhiteSpace && end > 0 && Character.isWhitespace(text.charAt(end - 1)))
			end--;
		if (!rcd.mSkipWhiteSpace || end > 0)
			rcd.addParagraph(new ReaderParagraph(rcd, text.substring(0, end), rcd.mEndByte, endByte, mLineBreaker));
		rcd.mEndByte = endByte;
		// The carried prefix has been used by this line.
		rcd.mPrefixBuffLen = 0;
	}

	private static char[] join(char[] prefix, int prefixLen, char[] buff, int start, int count) {
		char[] ret = new char[prefixLen + count];
		if (prefixLen > 0)
			System.arraycopy(prefix, 0, ret, 0, prefixLen);
		System.arraycopy(buff, start, ret, prefixLen, count);
		return ret;
	}

	private static byte[] join(byte[] prefix, int prefixLen, byte[] buff, int start, int count) {
		byte[] ret = new byte[prefixLen + count];
		if (prefixLen > 0)
			System.arraycopy(prefix, 0, ret, 0, prefixLen);
		System.arraycopy(buff, start, ret, prefixLen, count);
		return ret;
	}
}
