// The example host: it does the host app's part, and no more, to start the reader plug-in. It
// hands the reader a root FrameLayout, drives it through IReader and prints every callback.
package com.tencent.mttreader.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;
import com.tencent.mttreader.MTTReader;

import java.util.ArrayList;

public class ExampleHostActivity extends Activity implements IReaderCallbackListener {
	/**
	 * Public so that ReaderExample can turn pages through the reader and draw root to its screen
	 * bitmap.
	 */
	public IReader reader;
	public FrameLayout root;
	/**
	 * Each callback type in the order it arrived.
	 */
	public final ArrayList<Integer> callbacks = new ArrayList<Integer>();
	/**
	 * Chapter bundles received through callback 28, indexed by chapter id minus one.
	 */
	private final ArrayList<Bundle> mChapters = new ArrayList<Bundle>();
	/**
	 * Posting to the main looper makes chapter content arrive after callbackAction has returned,
	 * not inside it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is built with it.
		setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		super.onCreate(savedInstanceState);
		root = new FrameLayout(this);
		setContentView(root);

		String book = getIntent().getStringExtra("book");
		boolean novel = getIntent().getBooleanExtra("novel", false);

		reader = new MTTReader();
		reader.setActivity(this);
		reader.setLibsPath("", getCacheDir().getPath());
		reader.setListener(this);
		Bundle size = new Bundle();
		size.putInt("view_width", 720);
		// 720 by 1280 matches the screen bitmap ReaderExample draws root into.
		size.putInt("view_height", 1280);
		size.putInt("left_margin", 40);
		size.putInt("top_margin", 60);
		size.putInt("right_margin", 40);
		size.putInt("bottom_margin", 60);
		reader.doAction(3, size, null);
		if (novel)
			reader.doAction(2, "true", null);
		reader.setRootView(root);
		Bundle colours = new Bundle();
		colours.putInt("fontColor", Color.rgb(40, 40, 40));
		colours.putInt("bgColor", Color.rgb(250, 245, 230));
		colours.putInt("tbColor", Color.rgb(120, 110, 90));
		colours.putInt("quanColor", Color.rgb(30, 90, 200));
		colours.putInt("selectColor", Color.rgb(60, 140, 250));
		colours.putInt("ttsHLColor", Color.rgb(250, 200, 60));
		reader.doAction(15, colours, null);
		reader.doAction(9, 32, null);

		if (!novel) {
			// A plain book is opened straight from its path, with the cache directory, and none of
			// the chapter steps below run.
			reader.openBook(book, getCacheDir().getPath());
			return;
		}
		Bundle file = new Bundle();
		file.putString("FilePath", book);
		// Callback 28 must have filled mChapters by the time this call returns, since the next
		// line reads entry 0; with no chapter delivered, get throws.
		reader.doAction(36, file, null);
		Bundle first = mChapters.get(0);
		Bundle chapter = new Bundle();
		// The keys Title and Content are the ones NovelChapterExtractor puts in each chapter
		// bundle.
		chapter.putString("Chapter", first.getString("Title"));
		chapter.putString("Content", first.getString("Content"));
		// The first chapter is sent as id 1, with the count of chapters received as the total.
		chapter.putInt("ChapterID", 1);
		chapter.putInt("TotalChapter", mChapters.size());
		reader.doAction(19, chapter, null);
	}

	@Override
	public void callbackAction(int actionType, Object args, Object result) {
		System.out.println("callback " + actionType + " " + args + " " + result);
		callbacks.add(actionType);
		switch (actionType) {
		case 11:
			((Bundle) result).putBoolean("gesture", true);
			break;
		case 15: {
			//章节内容异步送回，如同从网络取得
			final int id = ((Bundle) args).getInt("ChapterId");
			mHandler.post(new Runnable() {
				public void run() {
					// A copy, so adding State leaves the stored bundle unchanged for later
					// requests.
					Bundle chapter = new Bundle(mChapters.get(id - 1));
					chapter.putBoolean("State", true);
					reader.doAction(20, chapter, null);
				}
			});
			break;
		}
		case 25:
			// A new purchase view is made and handed over on every callback 25; callback 31 does
			// the same with a comment view.
			reader.doAction(35, new ExamplePurchaseView(this), null);
			break;
		case 28:
			mChapters.add((Bundle) args);
			break;
		case 31:
			reader.doAction(40, new ExampleCommentView(this), null);
			break;
		}
	}

	@Override
	public void openBookFailed() {
		System.out.println("openBookFailed");
	}

	@Override
	public void onSingleTap(int x, int y) {
		System.out.println("onSingleTap " + x + "," + y);
	}

	@Override
	public void onScrollBegin(float position) {
		System.out.println("onScrollBegin " + position);
	}

	@Override
	public void onScroll(float position) {
		System.out.println("onScroll " + position);
	}

	@Override
	public void onScrollEnd(float position) {
		System.out.println("onScrollEnd " + position);
	}

	@Override
	public void onScaleBegin(float position) {
		System.out.println("onScaleBegin " + position);
	}

	@Override
	public void onScaleEnd(float position) {
		System.out.println("onScaleEnd " + position);
	}

	@Override
	public void notifyScrollThumbRatio(float ratio) {
		System.out.println("notifyScrollThumbRatio " + ratio);
	}
}
