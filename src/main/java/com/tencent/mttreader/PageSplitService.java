/*
 * Runs one background thread that takes anchored positions from a queue and builds each chapter's
 * page list by calling ReaderController to find page starts backwards and forwards. A generation
 * counter, bumped by stopCurrentTask, lets the UI abandon a running task; pauseTask and resumeTask
 * block and release the thread between steps. Finished lists are published to the chapter's data
 * and reported with splitChapterComplete.
 */
package com.tencent.mttreader;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A worker thread that splits chapters into pages. A task is anchored at a line: one page starts
 * there, the pages before it are found going back and those after it going forward.
 */
public class PageSplitService implements Runnable {
	private final ReaderController mController;
	private final LinkedBlockingQueue<ReaderPos> mQueue = new LinkedBlockingQueue<ReaderPos>();
	private Thread mThread;
	/**
	 * Volatile because the worker reads it without holding the lock.
	 */
	private volatile boolean mStopped = false;
	private boolean mPaused = false;
	//stopCurrentTask 时加一，正在执行的任务发现与开始时不同就放弃
	private int mGeneration = 0;

	public PageSplitService(ReaderController controller) {
		mController = controller;
	}

	public void start() {
		mThread = new Thread(this, "PageSplitService");
		mThread.start();
	}

	/**
	 * Order matters: the flag ends the loop, the bumped generation makes a running task give up,
	 * resume frees a paused wait, and the interrupt wakes a blocked take.
	 */
	public void stop() {
		mStopped = true;
		stopCurrentTask();
		resumeTask();
		mThread.interrupt();
	}

	public void addTask(int chapterId, int paraId, int lineId) {
		mQueue.offer(new ReaderPos(chapterId, paraId, lineId));
	}

	public void cancelQueue() {
		mQueue.clear();
	}

	public synchronized void stopCurrentTask() {
		mGeneration++;
	}

	public synchronized void pauseTask() {
		mPaused = true;
	}

	public synchronized void resumeTask() {
		mPaused = false;
		notifyAll();
	}

	//暂停时在此等待；返回任务是否还应继续
	private synchronized boolean nextStep(int generation) throws InterruptedException {
		// A loop, so a wake-up while still paused waits again; stop ends the wait even when
		// paused.
		while (mPaused && !mStopped)
			wait();
		return generation == mGeneration;
	}

	public void run() {
		while (!mStopped) {
			try {
				ReaderPos task = mQueue.take();
				int generation;
				synchronized (this) {
					// The generation at the task's start; any later stopCurrentTask makes it
					// differ and the task quits at its next step.
					generation = mGeneration;
				}
				split(task, generation);
			} catch (InterruptedException e) {
				// stop() 唤醒
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void split(ReaderPos anchor, int generation) throws InterruptedException {
		if (!nextStep(generation))
			return;
		ReaderCoreData rcd = mController.getChapterData(anchor.mChapterId);
		//未加载的章节由 addChapterContent 再次加入；收费章节只显示一页
		if (rcd == null || rcd.mPageSplited || rcd.isSpecialChapter())
			return;

		ArrayList<ReaderPos> pages = new ArrayList<ReaderPos>();
		ReaderPos pos = new ReaderPos(anchor);
		pages.add(pos);
		while (!rcd.isStartOfContent(pos)) {
			if (!nextStep(generation))
				return;
			ReaderPos prev = mController.findPrevPageStart(pos);
			// A page start that does not move earlier ends the walk back, so it cannot loop
			// forever at one place.
			if (!prev.lessThan(pos))
				break;
			// Inserted at the front, so the list stays in reading order.
			pages.add(0, prev);
			pos = prev;
		}

		pos = anchor;
		while (true) {
			if (!nextStep(generation))
				return;
			ReaderPos next = mController.findNextPageStart(pos);
			// The forward walk ends when the next start does not move or falls in the last
			// paragraph; that start is not added as a page.
			if (next.equals(pos) || rcd.isLastParagraph(next.mParaId))
				break;
			pages.add(next);
			pos = next;
		}

		// Checked under the same lock stopCurrentTask takes, so a stop either discards these pages
		// or comes after they are published.
		synchronized (this) {
			if (generation != mGeneration)
				return;
			rcd.mPageList.clear();
			rcd.mPageList.addAll(pages);
			rcd.mPageSplited = true;
			mController.splitChapterComplete(anchor.mChapterId);
		}
	}
}
