/*
 * Keeps the layout configs in a list and finds one by its paint type, with a getter for each of
 * the types 0 to 7 from normal text to the top bar.
 */
package com.tencent.mttreader;

import java.util.ArrayList;

/**
 * The layout configs, one per paint type; paragraphs store paint types as their styles.
 */
public class ReaderStyleManager {
	private ArrayList<ReaderLayoutConfig> mLCList = new ArrayList<ReaderLayoutConfig>();

	public void addLC(ReaderLayoutConfig lc) {
		mLCList.add(lc);
	}

	public ReaderLayoutConfig getLC(int type) {
		for (ReaderLayoutConfig lc : mLCList) {
			// A linear search; the first config added with a type wins, and an unknown type gives
			// null.
			if (lc.mPaintType == type)
				return lc;
		}
		return null;
	}

	public ReaderLayoutConfig getNormalLC() {
		return getLC(0);
	}

	public ReaderLayoutConfig getTitleLC() {
		return getLC(1);
	}

	public ReaderLayoutConfig getSpecialNORMALLC() {
		return getLC(2);
	}

	public ReaderLayoutConfig getSpecialBlueLC() {
		return getLC(3);
	}

	public ReaderLayoutConfig getSpecialGrayLC() {
		return getLC(4);
	}

	public ReaderLayoutConfig getSelectLC() {
		return getLC(5);
	}

	public ReaderLayoutConfig getTTSHLLC() {
		return getLC(6);
	}

	public ReaderLayoutConfig getTopbarLC() {
		return getLC(7);
	}
}
