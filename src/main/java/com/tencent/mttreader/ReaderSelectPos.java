package com.tencent.mttreader;

/**
 * A selection position: a reading position plus the character's index in its paragraph.
 */
public class ReaderSelectPos extends ReaderPos {
	public int mCharId;

	public ReaderSelectPos() {
	}

	public ReaderSelectPos(ReaderPos pos, int charId) {
		super(pos);
		mCharId = charId;
	}

	/**
	 * set is the overridden one, so mCharId is copied too.
	 */
	public ReaderSelectPos(ReaderSelectPos pos) {
		set(pos);
	}

	@Override
	public void set(ReaderPos pos) {
		super.set(pos);
		// Set from a plain ReaderPos, the old mCharId is kept.
		if (pos instanceof ReaderSelectPos)
			mCharId = ((ReaderSelectPos) pos).mCharId;
	}

	//两边都是 ReaderSelectPos 时再比较字符，否则只比较章节、段落、行
	@Override
	int compareTo(ReaderPos pos) {
		int ret = super.compareTo(pos);
		// A plain ReaderPos on the right is compared without the character.
		if (ret != 0 || !(pos instanceof ReaderSelectPos))
			return ret;
		int charId = ((ReaderSelectPos) pos).mCharId;
		return mCharId == charId ? 0 : (mCharId < charId ? -1 : 1);
	}
}
