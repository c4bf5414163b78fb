/*
 * Holds one text as a list of paragraphs that grows on demand: the synchronized lookups call
 * readMore, which pulls 1024 units from mInput and hands them to mCore.parseBufferToParagraph, and
 * that parser adds paragraphs back through addParagraph. Once mReadOver is set, no more text is
 * read, and the comment paragraph may be inserted. Special paragraphs are kept ordered by their
 * special type at the tail of the list, and mSpecialParaIdx records where each one sits.
 * writeObject and readObject store the parse state in one fixed field order, so the two must
 * change together.
 */
package com.tencent.mttreader;

import com.tencent.mtt.external.reader.IReaderCommentView;
import com.tencent.mtt.external.reader.IReaderPurchaseView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ReaderCoreData {
	//·纯文本 内容分 段落，每个段落又分 行

	private ArrayList<ReaderParagraph> mParagraphList = new ArrayList<ReaderParagraph>();	//存放段落 ReaderParagraph
	/**
	 * Byte offset where parsing has reached; readMore seeks to this plus mPrefixBuffLen for the
	 * next chunk.
	 */
	public int mEndByte;								//已解析文本末尾位置
	public ReaderInput mInput;							//输入的文本
	public String mTitle;								//文本的标题
	public int mId;										//文本的ID
	public String mEncoding;							//文本的编码
	public ReaderCore mCore;							//ReaderCore 的引用
	/**
	 * Raw bytes after mEndByte that do not yet form a paragraph; if mPrefixBuffLen is still
	 * positive when input ends, they become the last paragraph.
	 */
	public byte[] mPrefixBuff;							//前缀的 生数据
	/**
	 * Char form of the prefix, used instead of mPrefixBuff when the input is in buffer mode.
	 */
	public char[] mPrefixBuffChar;
	public int mPrefixBuffLen;							//前缀的 生数据 的 长度
	private boolean mReadOver;							//是否可以确定内容已经读完 后续不会产生新的段落，解析有关逻辑 只能在文本的段落未读完之前 执行
	public boolean mPageSplited;						//是否已经分成 页
	public boolean mADEnable;							
	public String mADContent;
	public String mADURL;
	public String mADExposeUrl;
	public boolean mADDownload;
	public boolean mComment1Enable;						//纯文本 的 评论1区 始末是否存在
	public String mCommentContent1;						
	public String mCommentUserName1;
	public IReaderCommentView mCommentView;				//纯文本 的 评论区
	public int mPageHeight;								//页面 计算高度
	public ArrayList<ReaderPos> mPageList;							//Page队列，非最外层 不用
	public boolean mExtractorMode;						//是否是Extractor模式
	public boolean mIsDirty;							//页缓存是否需要更新
	public int mPrice; 									//资源需要的电子券，0为免费
	public int mQuanPostCount;							//当前资源兑换区论坛回帖数
	public String mQuanPostName;						//当前资源兑换区论坛帖子名称
	public boolean mQuanEnable;							//是否启用兑换区
	public int mPVLayoutX;
	public int mPVLayoutY;
	public int mType;									//页面类型
	public IReaderPurchaseView mPurchaseView;			//划折页view
	public boolean mSkipWhiteSpace;						//是否适用首尾空格
	/**
	 * Indexed by special type and sized SPECIAL_MAX; addSpecialParagraph and
	 * removeSpecialParagraph rewrite the entries for paragraphs that shift.
	 */
	public int[] mSpecialParaIdx;						//各特殊段落类型所在的段落序号，-1 为不存在
	public int mFakeType;

	public boolean mShowFinishTips;						// 是否显示 全本完结

	public ReaderCoreData(ReaderController controller, ReaderCore core, String encoding, int type) {
		mEncoding = encoding.toLowerCase();
		mCore = core;
		mReadOver = false;
		mPageSplited = false;
		mPageList = new ArrayList<ReaderPos>();
		mExtractorMode = false;
		mIsDirty = false;
		mType = type;
		mPurchaseView = null;
		mQuanEnable = false;
		mSkipWhiteSpace = false;
		mSpecialParaIdx = new int[ReaderParagraph.SPECIAL_MAX];
		// -1 marks every special type as absent, which enableCommentView tests before inserting.
		Arrays.fill(mSpecialParaIdx, -1);

		mShowFinishTips = false;

		mADEnable = false;
	}

	/**
	 * Deep-copies each paragraph but starts a new empty page list, and marks the copy as fully
	 * read so lookups on it never call readMore.
	 */
	public ReaderCoreData(ReaderCoreData cd) {
		for (int i = 0; i < cd.mParagraphList.size(); i++) {
			ReaderParagraph p = cd.mParagraphList.get(i);
			mParagraphList.add(new ReaderParagraph(p));
		}
		mEncoding = cd.mEncoding;
		mCore = cd.mCore;
		mReadOver = true;
		mExtractorMode = cd.mExtractorMode;
		mPageSplited = cd.mPageSplited;
		mPageList = new ArrayList<ReaderPos>();
		mIsDirty = cd.mIsDirty;
		mType = cd.mType;
		mPurchaseView = cd.mPurchaseView;
		mQuanEnable = cd.mQuanEnable;
		mSkipWhiteSpace = cd.mSkipWhiteSpace;
		mSpecialParaIdx = Arrays.copyOf(cd.mSpecialParaIdx, ReaderParagraph.SPECIAL_MAX);
	}

	/**
	 * The field order here must match readObject exactly: flag, encoding, prefix length and bytes,
	 * end offset, paragraph count, then each paragraph.
	 */
	public void writeObject(DataOutputStream out) throws IOException {
		out.writeBoolean(mReadOver);
		out.writeUTF(mEncoding);
		out.writeInt(mPrefixBuffLen);
		if (mPrefixBuffLen > 0) {
			out.write(mPrefixBuff, 0, mPrefixBuffLen);
		}
		out.writeInt(mEndByte);
		out.writeInt(mParagraphList.size());
		for (int i = 0; i < mParagraphList.size(); i++) {
			ReaderParagraph p = mParagraphList.get(i);
			p.writeObject(out);
		}
	}

	/**
	 * Appends the stored paragraphs to whatever mParagraphList already holds; mPrefixBuff is only
	 * allocated when the stored length is positive.
	 */
	public void readObject(DataInputStream in) throws IOException
	{
		mReadOver = in.readBoolean();
		mEncoding = in.readUTF();
		mPrefixBuffLen = in.readInt();
		if (mPrefixBuffLen > 0) {
			mPrefixBuff = new byte[mPrefixBuffLen];
			in.readFully(mPrefixBuff, 0, mPrefixBuffLen);
		}
		mEndByte = in.readInt();
		final int paragraphSize = in.readInt();
		for (int i = 0; i < paragraphSize; i++)
		{
			ReaderParagraph ph = new ReaderParagraph();
			ph.readObject(in);
			mParagraphList.add(ph);
		}
	}

	//用于日志 参数输出
	public String getContentRangeString() {
		return "|rcd range:[0, " + mEndByte + ")";
	}

	//判断是否是文本内容末尾
	public boolean isEndOfContent(ReaderPos pos) {
		// True only after all input is read and pos is on the last line of the last paragraph.
		return (mReadOver && pos.mParaId == mParagraphList.size()-1 &&
				pos.mLineId == mParagraphList.get(pos.mParaId).getLineCount()-1);
	}

	//判断是否是文本内容开头
	public boolean isStartOfContent(ReaderPos pos) {
		return (pos.mParaId == 0 && pos.mLineId == 0);
	}

	//对外接口 根据 ParaId 读取 ReaderParagraph，-1 表示最后一个段落
	public synchronized ReaderParagraph getParagraphById(int id) {
		// -1 forces the whole input to be read so that the true last paragraph is known.
		if (id == -1) {
			while (!mReadOver) {
				readMore();
			}
			id = mParagraphList.size() - 1;
		} else {
			// Reads chunk by chunk until the index exists or the input ends; an index past the end
			// after that gives null.
			while (id >= mParagraphList.size() && !mReadOver) {
				readMore();
			}
		}
		return id < mParagraphList.size() ? mParagraphList.get(id) : null;
	}

	public int getCurrentParagraphCount() {
		return mParagraphList.size();
	}

	public synchronized boolean isLastParagraph(int pId) {
		// Reads until at least one paragraph beyond pId exists or the input ends, before
		// comparing.
		while (pId >= mParagraphList.size() - 1 && !mReadOver) {
			readMore();
		}
		return pId == mParagraphList.size();
	}

	public int getParagraphIdx(ReaderParagraph p) {
		return mParagraphList.indexOf(p);
	}
	
	/**
	 * Scans from the tail and inserts p after the last paragraph whose special type is not
	 * greater, e.g. types [0,0,3] with p of type 2 puts p at index 2, and the type-3 paragraph
	 * moves to 3 and is recorded there. If every paragraph has a greater type, nothing is inserted
	 * and -1 is returned.
	 */
	private int addSpecialParagraph(ReaderParagraph p) {
		int endPos = -1;
		for (int i = mParagraphList.size() - 1; i >= 0; i--) {
			ReaderParagraph pg = mParagraphList.get(i);
			if (pg.getSpecialType() > p.getSpecialType()) {
				continue;
			}
			mParagraphList.add(i+1, p);
			for (int j = i+2; j < mParagraphList.size(); j++) {
				pg = mParagraphList.get(j);
				mSpecialParaIdx[pg.getSpecialType()] = j;
			}
			endPos = i+1;
			break;
		}
		return endPos;
	}
	
	private void removeSpecialParagraph(int pos) {
		if (pos < 0 || pos >= mParagraphList.size()) return;
		mParagraphList.remove(pos);
		// Every paragraph after the removed one moves down by one, so its recorded special index
		// is rewritten.
		for (int i = pos; i < mParagraphList.size(); i++) {
			ReaderParagraph p = mParagraphList.get(i);
			mSpecialParaIdx[p.getSpecialType()] = i;
		}
	}

	//具体的添加数据接口
	public int addParagraph(ReaderParagraph p) {
		if (p.isSpecialParagraph()) {
			return addSpecialParagraph(p);
		}
		// Plain paragraphs go at the end and return their new index.
		mParagraphList.add(p);
		return mParagraphList.size() - 1;
	}

	//判断是否应该显示评论区
	public boolean isNeedCommentView() {
		return mADEnable || mComment1Enable || mQuanEnable || mShowFinishTips ;
	}

	public synchronized void enableCommentView() {
		int idx = mSpecialParaIdx[ReaderParagraph.SPECIAL_COMMENT];
		// Inserts only after reading ends, and only once, so the placeholder "." paragraph stays
		// last among the special ones.
		if (mReadOver && isNeedCommentView() && idx == -1) {
			ReaderParagraph p = new ReaderParagraph(this, ".", 0, 0, mCore.getLineBreak());
			p.setSpecialType(ReaderParagraph.SPECIAL_COMMENT);
			idx = addParagraph(p);
			mSpecialParaIdx[ReaderParagraph.SPECIAL_COMMENT] = idx;
		}
	}

	public void disableCommentView() {
		int idx = mSpecialParaIdx[ReaderParagraph.SPECIAL_COMMENT];
		// Removes the comment paragraph only when nothing that shows in it is still enabled.
		if (mReadOver && idx != -1 && !isNeedCommentView()) {
			removeSpecialParagraph(idx);
			mComment1Enable = false;
			mSpecialParaIdx[ReaderParagraph.SPECIAL_COMMENT] = -1;
		}
	}

	//内部接口，借由getParagraphById的调用，决定何时读取更多数据
	private synchronized void readMore() {
		if (mReadOver)
			return;
		try {
			if (mInput.mBufferMode) {
				char[] buff = new char[1024];
				// Buffer mode reads chars from the string in order; the offset is not passed
				// because StringReader keeps its own position.
				int read = mInput.readBuffer(buff, 1024);
				if (read > 0) {
					mCore.parseBufferToParagraph(buff, mEndByte + mPrefixBuffLen, read, this);
				}
				// A short read means the input is used up; an empty text still gets one empty
				// paragraph, so index 0 exists after reading ends.
				if (read == -1 || read < 1024) {
					mReadOver = true;
					if (mPrefixBuffLen > 0) {
						addParagraph(new ReaderParagraph(this, new String(mPrefixBuffChar, 0, mPrefixBuffLen), mEndByte,
								mEndByte + mPrefixBuffLen, mCore.getLineBreak()));
					}
					if (mParagraphList.size() == 0) {
						addParagraph(new ReaderParagraph(this, "", 0, 1, mCore.getLineBreak()));
					}
					
					enableCommentView();
				}
			}
			else {			
				byte[] buff = new byte[1024];
				// File mode seeks to the byte just past the parsed text and the pending prefix
				// bytes.
				int read = mInput.readBuffer(buff, mEndByte + mPrefixBuffLen, 1024);
				if (read > 0) {
					mCore.parseBufferToParagraph(buff, mEndByte + mPrefixBuffLen, read, this);
				}
				if (read == -1 || read < 1024) {
					mReadOver = true;
					if (mPrefixBuffLen > 0) {
						// Pending prefix bytes are decoded with the text's encoding and added as
						// the final paragraph.
						addParagraph(new ReaderParagraph(this, new String(mPrefixBuff, 0, mPrefixBuffLen, mEncoding), mEndByte,
								mEndByte + mPrefixBuffLen, mCore.getLineBreak()));
					}
					if (mParagraphList.size() == 0) {
						addParagraph(new ReaderParagraph(this, "", 0, 1, mCore.getLineBreak()));
					}
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Nothing more can be read, so the loops waiting for more paragraphs end here.
			mReadOver = true;
		}
	}

	public int getTotalCharCount() {
		return getCharCountBefore(mParagraphList.size());
	}

	/**
	 * Sums paragraph lengths before pId, clamped to the list size, e.g. lengths 10, 20 and 5 give
	 * 30 for pId 2 and 35 for pId 7.
	 */
	public int getCharCountBefore(int pId) {
		int c = 0;
		if (mParagraphList.size() == 0)
			return c;
		if (pId > mParagraphList.size())
			pId = mParagraphList.size();
		for (int i = 0; i < pId; i++) {
			ReaderParagraph p = mParagraphList.get(i);
			c += p.mLength;
		}
		return c;
	}

	public void clearLineInfo() {
		for (ReaderParagraph r : mParagraphList) {
			// Special paragraphs keep their line info; the page split and page list are reset, so
			// pages must be rebuilt.
			if (r != null && r.mSpecial == false)
				r.clearLineInfo();
		}
		mPageSplited = false;
		mPageList.clear();
	}

	public void clear() {
		clearLineInfo();
		// Line info is cleared before the paragraphs are dropped, then the input file handle is
		// released.
		mParagraphList.clear();
		if (mInput != null)
			mInput.close();
	}

	public void dumpLineInfo() {
	}

	public boolean isSpecialChapter() {
		return (mType != 0);
	}

	public void setPVLayoutPosition(int layoutX, int layoutY) {
		mPVLayoutX = layoutX;
		mPVLayoutY = layoutY;
	}

	//在购买页显示的情况下，该函数负责所有触屏响应在页面上的偏移计算，以及传递给购买页面进行触屏响应
	public boolean touchHandle(int x, int y, int action) {
		// Converts view coordinates into the purchase view's own frame using the position set by
		// setPVLayoutPosition; mPurchaseView must be set.
		x -= mPVLayoutX;
		y -= mPVLayoutY;
		return mPurchaseView.touchHandle(x, y, action, mId);
	}
}
