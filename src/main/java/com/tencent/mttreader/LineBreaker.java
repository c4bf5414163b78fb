package com.tencent.mttreader;

import java.text.BreakIterator;
import java.util.Arrays;

/**
 * Marks after which characters a line may break (1) and after which it must not (2).
 */
public class LineBreaker {
	public void setLineBreaks(char[] text, int offset, int length, byte[] breaks) {
		//每次新建，以便多个线程同时使用
		BreakIterator it = BreakIterator.getLineInstance();
		it.setText(new String(text, offset, length));
		Arrays.fill(breaks, 0, length, (byte) 2);
		for (int b = it.next(); b != BreakIterator.DONE; b = it.next())
			breaks[b - 1] = 1;
	}
}
