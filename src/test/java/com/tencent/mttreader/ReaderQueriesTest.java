/*
 * Checks two small host queries on a newly built reader. The first is the page toast text. The
 * second is what a few doAction calls write into one shared result Bundle, plus the log line the
 * reader sends back as callback 30.
 */
package com.tencent.mttreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderQueriesTest {
	@Test
	public void pageToastShowsPageOfTotal() {
		ReaderHost host = new ReaderHost(false);
		host.host.setPageToast(4, 10);
		// Runs the main looper so the toast is shown before its text is read. The page argument
		// counts from zero, so 4 shows as "5/10".
		ShadowLooper.idleMainLooper();
		assertEquals("5/10", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void versionNameScaleAndLogLines() {
		ReaderHost host = new ReaderHost(false);
		Bundle result = new Bundle();
		host.host.doAction(10000, null, result);
		host.host.doAction(10001, null, result);
		// scale is set to true first, so the check below proves the reader wrote false. A missing
		// key would also read as false.
		result.putBoolean("scale", true);
		host.host.doAction(1, null, result);
		assertEquals("1.1", result.getString("version"));
		assertEquals("MTTReader", result.getString("name"));
		assertFalse(result.getBoolean("scale"));

		// Takes the newest callback 30. In it, args carry the tag and result carries the message.
		Object[] log = host.callbacks(30).get(host.callbacks(30).size() - 1);
		assertEquals("Reader", log[1]);
		assertTrue(((String) log[2]).startsWith("doActionType:1|"));
	}
}
