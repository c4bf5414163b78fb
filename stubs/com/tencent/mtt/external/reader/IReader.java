// Stand-in for the host app's reader API, which the host hands in at run time: what the host
// calls on a reader plug-in.
package com.tencent.mtt.external.reader;

import android.app.Activity;
import android.view.View;

import dalvik.system.DexClassLoader;

public interface IReader {
	void setActivity(Activity activity);

	void setLibsPath(String path, String path2);

	void setListener(IReaderCallbackListener listener);

	void setRootView(View root);

	void setMainView(View root);

	void openBook(String filepath, String cachepath);

	void doAction(int actionType, Object args, Object result);

	void toFinish();

	boolean isDocumentTop();

	void setNightMode(boolean mode);

	void setPageToast(int page, int total);

	void addPlugin(DexClassLoader loader, String entry);
}
