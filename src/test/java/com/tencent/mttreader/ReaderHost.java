package com.tencent.mttreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: drives MTTReader through IReader in the order the host does, and records every
 * callback. The screen is W x H, the same as the view size the reader is given.
 */
public class ReaderHost implements IReaderCallbackListener {
	/**
	 * Must match view_width and view_height sent with action 3, or frames and reader positions
	 * disagree.
	 */
	public static final int W = 480, H = 800;
	// Colours that the reader's RGB_565 page bitmaps keep exactly.
	public static final int FONT_COLOR = Color.BLACK, BG_COLOR = Color.WHITE;

	public final Activity activity;
	public final FrameLayout root;
	public final MTTReader reader = new MTTReader();
	public final IReader host = reader;
	/** Each callback as {code, args, result}; other listener calls as {name, values...}. */
	public final List<Object[]> calls = new ArrayList<Object[]>();
	/** What the host answers to callback 11: true means no toolbar, so the reader takes gestures. */
	public boolean gesture = true;
	/**
	 * ARGB_8888 so getPixel gives exact colours to compare with.
	 */
	public final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	private long mDownTime;

	public ReaderHost(boolean novel) {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
		// The theme is set before setup() so it is in place when the activity is created.
		controller.get().setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		activity = controller.setup().get();
		root = new FrameLayout(activity);
		activity.setContentView(root);

		host.setActivity(activity);
		host.setLibsPath("", activity.getCacheDir().getPath());
		// The listener is set before any doAction, so callbacks from setup are recorded too.
		host.setListener(this);
		Bundle size = new Bundle();
		size.putInt("view_width", W);
		size.putInt("view_height", H);
		size.putInt("left_margin", 20);
		size.putInt("top_margin", 40);
		size.putInt("right_margin", 20);
		size.putInt("bottom_margin", 40);
		// Margins of 20 px at the sides and 40 px top and bottom leave a 440 x 720 text area.
		host.doAction(3, size, null);
		if (novel)
			host.doAction(2, "true", null);
		host.setRootView(root);
		host.doAction(15, colours(FONT_COLOR, BG_COLOR), null);
		host.doAction(9, 24, null);
	}

	public static Bundle colours(int font, int bg) {
		Bundle colours = new Bundle();
		colours.putInt("fontColor", font);
		colours.putInt("bgColor", bg);
		colours.putInt("tbColor", Color.GRAY);
		colours.putInt("quanColor", Color.BLUE);
		colours.putInt("selectColor", Color.rgb(0, 120, 255));
		colours.putInt("ttsHLColor", Color.rgb(255, 200, 0));
		return colours;
	}

	public File writeFile(String text, String charset) throws Exception {
		File file = File.createTempFile("book", ".txt", activity.getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(charset));
		}
		return file;
	}

	/** Opens the text as a local book and waits until its pages are split. */
	public void openText(String text, String charset) throws Exception {
		// Callbacks counted before opening, so an earlier callback 6 is not taken for this book's.
		int seen = callbacks(6).size();
		host.openBook(writeFile(text, charset).getPath(), activity.getCacheDir().getPath());
		awaitAfter(6, seen);
	}

	/** Opens a novel chapter as the host does with doAction 19 and waits until it is split. */
	public void openChapter(int id, int total, String title, String content, Bundle extra) {
		// Copies extra so the caller's bundle does not get these keys.
		Bundle chapter = new Bundle(extra == null ? new Bundle() : extra);
		chapter.putString("Chapter", title);
		chapter.putString("Content", content);
		chapter.putInt("ChapterID", id);
		chapter.putInt("TotalChapter", total);
		int seen = callbacks(6).size();
		host.doAction(19, chapter, null);
		awaitAfter(6, seen);
	}

	/** Lets the split thread work in real time while the main looper runs, until callback code. */
	public void await(int code) {
		awaitAfter(code, callbacks(code).size());
	}

	/** The same, once there are more than seen such callbacks (some may have come already). */
	public void awaitAfter(int code, int seen) {
		// At most 2000 rounds of 10 ms, about 20 s in real time; the sleep lets the split thread
		// run, the idle runs what it posts to the main looper.
		for (int i = 0; i < 2000 && callbacks(code).size() == seen; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		if (callbacks(code).size() == seen)
			throw new AssertionError("no callback " + code);
	}

	/** Advances the clock by ms, drawing a frame every 16 ms as the screen does. */
	public Bitmap frames(int ms) {
		// One frame per started 16 ms: frames(100) draws 7 times and advances the clock 112 ms.
		for (int t = 0; t < ms; t += 16) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			draw();
		}
		return screen;
	}

	/** Lays the screen out, as before every frame, and draws it. */
	public Bitmap draw() {
		root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, W, H);
		// Cleared each frame, so pixels the view no longer draws do not linger from the last one.
		screen.eraseColor(Color.TRANSPARENT);
		root.draw(new Canvas(screen));
		return screen;
	}

	public static int count(Bitmap bmp, int colour) {
		int n = 0;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
				if (bmp.getPixel(x, y) == colour)
					n++;
		return n;
	}

	public View view() {
		return (View) reader.mController.mView;
	}

	public void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// The down time is kept so every later event of the gesture carries the same one, which
		// long-press timing reads.
		if (action == MotionEvent.ACTION_DOWN)
			mDownTime = now;
		MotionEvent event = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
		view().dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger moved from one point to another over ms, then lifted. */
	public void swipe(int x0, int y0, int x1, int y1, int ms) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			// ms / 10 per step in integer division: under 10 ms the moves come with no clock
			// advance.
			ShadowLooper.idleMainLooper(ms / 10, TimeUnit.MILLISECONDS);
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	public List<Object[]> callbacks(Object code) {
		List<Object[]> ret = new ArrayList<Object[]>();
		for (Object[] call : calls) {
			// Integer codes autobox, so equals matches both callback codes and listener method
			// names.
			if (call[0].equals(code))
				ret.add(call);
		}
		return ret;
	}

	public Bundle last(int code) {
		List<Object[]> list = callbacks(code);
		return list.isEmpty() ? null : (Bundle) list.get(list.size() - 1)[1];
	}

	public ReaderCoreData chapter(int id) {
		return reader.mController.getChapterData(id);
	}

	/** The text of the line at the reading position. */
	public String lineAt(ReaderPos pos) {
		ReaderLine line = reader.mController.getLineByPos(pos);
		return line.mParagraph.getContent(line.mLineStart, line.mLineEnd - line.mLineStart);
	}

	@Override
	public void callbackAction(int code, Object args, Object result) {
		calls.add(new Object[] { code, args, result });
		// The host's answer to callback 11 goes into the result bundle the reader passed.
		if (code == 11)
			((Bundle) result).putBoolean("gesture", gesture);
	}

	@Override
	public void openBookFailed() {
		calls.add(new Object[] { "openBookFailed" });
	}

	@Override
	public void onSingleTap(int x, int y) {
		calls.add(new Object[] { "onSingleTap", x, y });
	}

	@Override
	public void onScrollBegin(float position) {
		calls.add(new Object[] { "onScrollBegin", position });
	}

	@Override
	public void onScroll(float position) {
		calls.add(new Object[] { "onScroll", position });
	}

	@Override
	public void onScrollEnd(float position) {
		calls.add(new Object[] { "onScrollEnd", position });
	}

	@Override
	public void onScaleBegin(float position) {
		calls.add(new Object[] { "onScaleBegin", position });
	}

	@Override
	public void onScaleEnd(float position) {
		calls.add(new Object[] { "onScaleEnd", position });
	}

	@Override
	public void notifyScrollThumbRatio(float ratio) {
		calls.add(new Object[] { "notifyScrollThumbRatio", ratio });
	}
}
