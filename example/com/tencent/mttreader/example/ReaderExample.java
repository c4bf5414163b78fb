// The example's runner: opens -Dbook=FILE (with -Dnovel=true as a novel split into chapters) in
// the example host under Robolectric, and saves the page shown and the next two pages as
// target/example/page-1.png to page-3.png, drawn the way the screen draws the reader's view.
package com.tencent.mttreader.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.tencent.mttreader.MTTReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp-mdpi")
public class ReaderExample {
	@Test
	public void renderPages() throws Exception {
		Intent intent = new Intent();
		intent.putExtra("book", System.getProperty("book"));
		// Boolean.getBoolean is true only when the system property "novel" is "true".
		intent.putExtra("novel", Boolean.getBoolean("novel"));
		ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();

		File dir = new File("target/example");
		dir.mkdirs();
		Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		for (int page = 1; page <= 3; page++) {
			if (page > 1)
				host.reader.doAction(17, null, null);
			//页面在后台线程分页，翻页动画随时钟前进；每 16ms 画一帧
			for (int i = 0; i < 60; i++) {
				// The real 10 ms sleep lets the background page-split thread run. The main
				// looper's clock advances 16 ms per frame, so 60 frames are about 960 ms.
				Thread.sleep(10);
				ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
				host.root.draw(new Canvas(screen));
			}
			MTTReader.saveBitmap2File(screen, new File(dir, "page-" + page + ".png").getPath());
		}
	}
}
