/*
 * Gives ReaderCoreData its raw text either from a file, read by byte offset through random access,
 * or from a string, read as chars in order. mBufferMode tells the caller which readBuffer to use,
 * since each one returns -1 in the other mode. The length is in bytes for a file and in chars for
 * a string.
 */
package com.tencent.mttreader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;

public class ReaderInput {
	private RandomAccessFile mFS;
	private StringReader mSS;
	private long mLength;
	public boolean mBufferMode;						//控制变量，buffer模式

	public ReaderInput(File file) throws FileNotFoundException {
		mFS = new RandomAccessFile(file, "r");
		mSS = null;
		mBufferMode = false;
		try {
			// If the length can't be read, mLength stays 0 and the file is still opened.
			mLength = mFS.length();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public ReaderInput(String originString) {
		mSS = new StringReader(originString);
		mFS = null;
		mBufferMode = true;
		mLength = originString.length();
	}

	public long getFileLength() {
		return mLength;
	}

	/**
	 * Seeks to the absolute offset on every call, so chunks can be reread; returns -1 without
	 * reading in string mode or for a negative offset or length.
	 */
	public int readBuffer(byte[] buff, int offset, int len) throws IOException {
		int read = -1;
		if (mFS != null && len >= 0 && offset >= 0) {
			mFS.seek(offset);
			read = mFS.read(buff, 0, len);
		}
		return read;
	}

	public int readBuffer(char[] buff, int len) throws IOException {
		return mSS == null ? -1 : mSS.read(buff, 0, len);
	}

	//释放文件句柄
	public void close() {
		try {
			if (mFS != null)
				mFS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
