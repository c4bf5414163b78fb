/*
 * Holds a chapter, paragraph and line index and orders positions by those three in turn; equality
 * and hashing follow the same fields, so positions can be compared, used as keys and copied.
 */
package com.tencent.mttreader;

/**
 * A reading position: chapter, paragraph in the chapter and line in the paragraph.
 */
public class ReaderPos {
	public int mChapterId;
	public int mParaId;
	public int mLineId;

	/**
	 * All three fields start at 0.
	 */
	public ReaderPos() {
	}

	public ReaderPos(int chapterId, int paraId, int lineId) {
		set(chapterId, paraId, lineId);
	}

	public ReaderPos(ReaderPos pos) {
		set(pos);
	}

	public void set(ReaderPos pos) {
		set(pos.mChapterId, pos.mParaId, pos.mLineId);
	}

	public void set(int chapterId, int paraId, int lineId) {
		mChapterId = chapterId;
		mParaId = paraId;
		mLineId = lineId;
	}

	//按 章节、段落、行 的顺序比较，负数表示在前
	int compareTo(ReaderPos pos) {
		if (mChapterId != pos.mChapterId)
			return mChapterId < pos.mChapterId ? -1 : 1;
		if (mParaId != pos.mParaId)
			return mParaId < pos.mParaId ? -1 : 1;
		return mLineId == pos.mLineId ? 0 : (mLineId < pos.mLineId ? -1 : 1);
	}

	public boolean lessThan(ReaderPos pos) {
		return compareTo(pos) < 0;
	}

	@Override
	public boolean equals(Object o) {
		// Goes through compareTo, so a subclass that overrides compareTo changes equality as well.
		return o instanceof ReaderPos && compareTo((ReaderPos) o) == 0;
	}

	@Override
	public int hashCode() {
		// Built from the same three fields equals compares; e.g. [1, 2, 3] gives (31 + 2) * 31 + 3
		// = 1026.
		return (mChapterId * 31 + mParaId) * 31 + mLineId;
	}

	@Override
	public String toString() {
		return "[" + mChapterId + ", " + mParaId + ", " + mLineId + "]";
	}
}
