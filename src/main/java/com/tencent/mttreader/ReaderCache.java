package com.tencent.mttreader;

/**
 * The layout cache; ReaderController keeps it switched off (ENABLE_CACHE), so it holds nothing.
 */
public class ReaderCache {
	/**
	 * The controller argument is not kept.
	 */
	public ReaderCache(ReaderController controller) {
	}
}
