/*
 * Bridges a host application and the reading engine: the host configures it through setters and
 * the numbered doAction switch, and the engine reports back through the notify and on methods.
 * Those methods forward to the registered IReaderCallbackListener as numbered callbackAction calls
 * and do nothing when no listener is set. Only setRootView creates mController, which openBook and
 * openBookForNovel rely on. The view size arrives through doAction case 3, is kept in
 * mViewSizeBundle and is applied on each open. In novel mode, mCacheSet holds chapter ids already
 * requested from the host, so each id is requested once and only content for a requested id is
 * accepted.
 */
package com.tencent.mttreader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;
import com.tencent.mtt.external.reader.IReaderCommentView;
import com.tencent.mtt.external.reader.IReaderPurchaseView;
import com.tencent.mttreader.tools.NovelChapterExtractor;

import dalvik.system.DexClassLoader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;

import org.mozilla.universalchardet.UniversalDetector;

public class MTTReader implements IReader {

	/**
	 * Message code checked by the handler; it is the only message code the handler acts on.
	 */
	final private int UPDATE_PAGETOAST = 1;
	
	public int mErrorCode;
	/**
	 * These paths are static, so every instance shares them; setLibsPath sets all three, and an
	 * empty mLibsPath makes LoadLibrary use the system library search path.
	 */
	public static String mLibsPath = "";
	public static String TempPath = "";
	public static String mFontPath = "";
	
	public Activity myActivity;
	private DisplayMetrics myMetrics;
	private IReaderCallbackListener myListener = null;
	public static boolean LibraryLoaded = false;
	public FrameLayout myRootView = null;
	public View myMainView = null;
	public IReaderView mPageView = null;
	public ReaderController mController = null;
	/**
	 * Bound to the main looper, so setPageToast can be called from any thread while the toast is
	 * still shown on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_PAGETOAST)
				Toast.makeText(myActivity, msg.arg1 + "/" + msg.arg2, Toast.LENGTH_SHORT).show();
		}
	};
	public boolean openBookComplete = false;
	public boolean forceQuit = false;
	public boolean NovelMode = false;
	public boolean AccessoryEnable = true;
	public boolean ScrollMode = false;
	public Bundle mViewSizeBundle = new Bundle();
	/**
	 * With a non-empty mLibsPath the name is wrapped as a file name under it, e.g. mLibsPath
	 * "/data/libs/" and name "foo" loads "/data/libs/libfoo.so". The prefix is not given a slash,
	 * so it must end with one.
	 */
	public static void LoadLibrary(String name) {
		Log.d("Reader","FBReader LoadLibrary path:" + mLibsPath + name);
		try{
		if(mLibsPath.equalsIgnoreCase(""))
			System.loadLibrary(name);
		else
			System.load(mLibsPath + "lib" + name + ".so");
		}
		catch (Error e) {
			System.load(TempPath + "/lib" + name + ".so");
		}
	}
	
	private static Bundle mLogBundle = new Bundle();
	/**
	 * Forwards log lines to the host as callbackAction 30; they are dropped while no listener is
	 * registered.
	 */
	public void Log(String tag,String message)
	{
		if(myListener!=null&&mLogBundle!=null)
			myListener.callbackAction(30, tag, message);
	}
	
	
	
	/**
	 * The memory check runs only while the static LibraryLoaded flag is false. It sets the flag
	 * when available memory is under 10*1024*1024 bytes or the system reports low memory, and once
	 * set the flag skips the check for every instance.
	 */
	public void setActivity(Activity activity)
	{
		myActivity = activity;
		
		if(LibraryLoaded==true)
			return;
		
		ActivityManager activityManager = (ActivityManager)myActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();      
		activityManager.getMemoryInfo(memoryInfo);
		Log.d("Reader","FreeMemory:" + memoryInfo.availMem/1024f/1024f + ", lowMemory:" + memoryInfo.lowMemory);
		if(memoryInfo.availMem < 10*1024*1024||memoryInfo.lowMemory)
			LibraryLoaded = true;
	}
	
	
	
	public void setMainView(View root) {
		
	}

	/**
	 * NovelMode is read at this moment, so doAction case 2 has to arrive before this call to take
	 * effect. Scroll mode always starts off here and can only be changed later through doAction
	 * case 23.
	 */
	public void setRootView(View root) {
		openBookComplete = false;
		mController = new ReaderController(this);
		mController.setNovelMode(NovelMode);
		mController.setActivity(myActivity);
		mController.setScrollMode(false);
		mController.setRootView((FrameLayout) root);
	}

	@Override
	public void setNightMode(boolean mode) {
		
	}

	@Override
	public void setPageToast(int page, int total) {
		Message msg = new Message();
		msg.what = UPDATE_PAGETOAST;
		// Pages arrive zero-based, so page 0 of 12 shows as "1/12".
		msg.arg1 = page+1;
		msg.arg2 = total;
		handler.sendMessage(msg);
	}

	public static void saveBitmap2File(Bitmap bmp, String path) {  
		FileOutputStream out = null;  
		try { 
			out = new FileOutputStream(path);  
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);  
			 
		} catch (Exception e) {  
			e.printStackTrace();  
		}
		finally
		{
			if (out != null) {  
				try {  
					out.close();  
				} catch (IOException e) {  
					e.printStackTrace();  
				}  
			}  
		}
		return;           
	}  
	
	/**
	 * Feeds the file to UniversalDetector in 4096-byte chunks. It stops at end of file, when the
	 * detector is done, or once 10240 bytes are reached, and that limit is checked before each
	 * read. A large file is therefore read three times: 4096, then 8192, then 12288 bytes. Null is
	 * returned only when the file cannot be opened; any other Throwable yields "gbk".
	 */
	public static String detectEncoding(String filename) {
		String encoding = null;
	try{	
	Log.d("fbreaderperf","start detect encoding");
	byte[] buf = new byte[4096];
	FileInputStream is;
	try {
		is = new FileInputStream(filename);
	} catch (FileNotFoundException e) {
		e.printStackTrace();
		return encoding;
	}
	UniversalDetector detector = new UniversalDetector(null);
	
	int nread;
	int totalRead = 0;
	try {
		while ((totalRead < 10240) && (nread = is.read(buf)) > 0 && !detector.isDone()) {
			detector.handleData(buf, 0, nread);
			totalRead += nread;
		}
	} catch (IOException e) {
		e.printStackTrace();
	} finally {
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	  
	detector.dataEnd();
	encoding = detector.getDetectedCharset();
	if (encoding != null) {
		// When the whole sample is under 4096 bytes, any charset other than GBK, GB2312, Big5 or
		// the UTF family is replaced by gbk. For example, a 900-byte file detected as a
		// single-byte charset is reported as gbk.
		if((totalRead< 4096)&&!encoding.equalsIgnoreCase("gbk")&&!encoding.equalsIgnoreCase("gb2312")&&!encoding.equalsIgnoreCase("big5")&&!encoding.startsWith("UTF"))
			encoding ="gbk";
		Log.d("MTTReader", "Detected encoding = " + encoding);
	} else {
		// When nothing is detected, gbk is returned; the log text below does not match this value.
		encoding = "gbk";
		Log.d("MTTReader", "No encoding detected. use UTF-8");
	}
	// GB18030 results are folded into gbk as well, so callers never receive GB18030.
	if(encoding.equalsIgnoreCase("GB18030"))
		encoding = "gbk";
	detector.reset();
	
	return encoding;
	}
	catch (Throwable e) {
		e.printStackTrace();
		return "gbk";
	}
	}	
		
	/**
	 * The stored view size is applied first, and the file is opened only if that returns 0.
	 * Success reports callbackAction 19 with 0 and failure goes through openBookFailed. Any
	 * Throwable, including a missing controller before setRootView, reports -9.
	 */
	public synchronized void openBook(String filepath,String cachepath){
		Log("Reader","start OpenBook");
				
		try{
		mErrorCode = mController.setViewSize(mViewSizeBundle);
		String filename = "";
		try{
			// Takes the base name without its last extension, e.g. "/sdcard/books/a.b.txt" gives
			// "a.b". A name without a dot is kept whole, and a failure here leaves an empty name.
			filename = filepath.substring(filepath.lastIndexOf('/')+1, filepath.length());
			if(filename.indexOf('.')!=-1)
				filename = filename.substring(0, filename.lastIndexOf('.'));
		}
		catch(Throwable e)
		{
			filename = "";
		}
		
		
		
		if(mErrorCode==0)
			mErrorCode = mController.openFile(filepath,filename);
		
		if(mErrorCode!=0)
		{
			openBookFailed(mErrorCode);
		}else{
			if(myListener != null)
				myListener.callbackAction(19,null,0);
		}
		}
		catch (Throwable e) {
			e.printStackTrace();
			openBookFailed(-9);
		}
		Log("Reader","end OpenBook");
	}
	
	/**
	 * Chapter ids requested from the host through needCacheChapter and not yet dropped; each
	 * openBookForNovel clears it.
	 */
	public HashSet<Integer> mCacheSet = new HashSet<Integer>();
	public int mPosition = 0;
	/**
	 * Set by doAction case 7 when a "Position" key arrives; a position of -1 is stored as 0.
	 */
	public boolean mSetPosition = false;
	public int mAnimationColor = 0;
	public String mResourcePath = "";
	public Bitmap batteryBg = null;
	public Bitmap selectBarBitmap = null;
	public String mTime="";
	public float  mBatteryPercent=1.0f;
	public int mChapterId = -1;
	/**
	 * Builds the text as the title line followed by the body, e.g. title "Chapter 1" and body
	 * "Text" give "Chapter 1\nText". ChapterType defaults to 0 when absent. Nothing happens when
	 * setRootView has not created a controller.
	 */
	public synchronized void openBookForNovel(Bundle bundle)
	{
		if(mController!=null)
		{
		
		String name = bundle.getString("Chapter");
		String content = name+"\n";
		content += bundle.getString("Content");
		int type = 0;
		if(bundle.containsKey("ChapterType"))
			type = bundle.getInt("ChapterType");
		// Stored so notifyChapterChange only reports moves away from this chapter.
		mChapterId = bundle.getInt("ChapterID");
		// Cleared before opening, so doAction case 3 only stores new sizes in mViewSizeBundle
		// instead of pushing them into the controller mid-open.
		mController.openComplete = false;
		
		mErrorCode = mController.setViewSize(mViewSizeBundle);
		if(mErrorCode==0)
			mErrorCode = mController.openStringContent(name,content,mChapterId,bundle.getInt("TotalChapter"),type,bundle);
		if(mErrorCode!=0)
		{
			openBookFailed(mErrorCode);
		}
		// Cleared after every novel open, so chapters requested for the previous content can be
		// requested again.
		mCacheSet.clear();
		}
	}

	public IReaderPurchaseView mPV = null;
	public IReaderCommentView mCV = null;

	public ReaderController mRC = null;

	public void setListener(IReaderCallbackListener listener) {
		myListener = listener;
	}
	
	public void onSingleTap(int x,int y)
	{
		if(myListener!=null)
			myListener.onSingleTap(x,y);
	}
	
	public void onScrollBegin(float position)
	{
		if(myListener!=null)
			myListener.onScrollBegin(position);
	}
	
	public void onScroll(float position)
	{
		if(myListener!=null)
			myListener.onScroll(position);
	}
	
	public void onScrollEnd(float position)
	{
		if(myListener!=null)
			myListener.onScrollEnd(position);
	}
	
	public void onScaleBegin(float position)
	{
		if(myListener!=null)
			myListener.onScaleBegin(position);
	}
	
	public void onScaleEnd(float position)
	{
		if(myListener!=null)
			myListener.onScaleEnd(position);
	}
	
	public void notifyScrollThumbRatio(float position)
	{
		Log("Reader","ScrollThumbRatio:"+position);
		if(myListener!=null)
			myListener.notifyScrollThumbRatio(position);
	}
	
	public void onNotifyChangePage(int chapterId, int pageId, int pageCount)
	{
		if(myListener==null)
			return;
		Log("Reader","notifyChangePage");
		Bundle bundle = new Bundle();
		bundle.putInt("ChapterId", chapterId);
		bundle.putInt("PageId",pageId);
		bundle.putInt("PageCount",pageCount);
		myListener.callbackAction(6, bundle, null);
		
	}
	
	public void notifyNextChapter()
	{
		if(myListener!=null)
			myListener.callbackAction(8, null, null);
	}
	
	public void notifyPrevChapter()
	{
		if(myListener!=null)
			myListener.callbackAction(7, null, null);
	}


	/**
	 * Reports only a chapter id different from the current one and records it, so repeated calls
	 * with the same id send callbackAction 10 once. Returns whether a report was sent.
	 */
	public boolean notifyChapterChange(int chapterId)
	{
		boolean ret = false;
		if(myListener!=null && chapterId!=mChapterId)
		{
			Log("Reader","notifyChapterChange chapter:"+chapterId);
			mChapterId = chapterId;
			myListener.callbackAction(10, mChapterId, null);
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * An id is requested only once until onCacheComplete fails it, getContentById drops it for
	 * lacking a title, or openBookForNovel clears the set. atEnd is passed to the host as
	 * "preCache".
	 */
	public void needCacheChapter(int chapterid, boolean atEnd)
	{
		if(myListener==null||mCacheSet.contains(chapterid))
			return;
		
		Bundle bundle = new Bundle();
		mCacheSet.add(chapterid);
		bundle.putInt("ChapterId", chapterid);
		bundle.putBoolean("preCache", atEnd);
		
		myListener.callbackAction(15, bundle, null);
		Log("Reader","needCacheChapter ret:"+chapterid);
	}
	
	/**
	 * The host answers by writing boolean "ret" into the same bundle during callbackAction 13; a
	 * missing key or no listener gives false.
	 */
	public boolean notifyAtTheBegin(int id)
	{
		boolean ret = false;
		if(myListener!=null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("ChapterId", id);
			myListener.callbackAction(13, bundle, null);
			ret = bundle.getBoolean("ret");
		}
		return ret;
	}
	
	public boolean notifyAtTheEnd(int id)
	{
		boolean ret = false;
		if(myListener!=null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("ChapterId", id);
			myListener.callbackAction(14, bundle, null);
			ret = bundle.getBoolean("ret");
		}
		return ret;
	}
	
	/**
	 * Keeps show and hide paired so callbackActions 16 and 17 alternate; onCacheComplete resets it
	 * on a failed cache without sending 17.
	 */
	boolean isLoadingShowing = false;
	public void showLoading()
	{
		if(myListener!=null&&!isLoadingShowing)
		{
			isLoadingShowing = true;
			myListener.callbackAction(16, null, null);
		}
	}
	
	public void hideLoading()
	{
		if(myListener!=null&&isLoadingShowing)
		{
			isLoadingShowing = false;
			myListener.callbackAction(17, null, null);
		}
	}
	
	/**
	 * Returns the negation of the "gesture" flag the host writes into the result bundle. A missing
	 * key gives true, while no listener gives false because ret starts as true.
	 */
	public boolean isToolBarShow()
	{
		boolean ret = true;
		if(myListener!=null)
		{
			Bundle bundle = new Bundle();
			myListener.callbackAction(11, null, bundle);
			ret = bundle.getBoolean("gesture",false);
		}
		return !ret;
	}
	
	public void showSelectMenu(Rect rect)
	{
		if(myListener!=null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("left", rect.left);
			bundle.putInt("top", rect.top);
			bundle.putInt("right", rect.right);
			bundle.putInt("bottom", rect.bottom);
			myListener.callbackAction(20, bundle, null);
		}
	}
	
	public void hideSelectMenu()
	{
		if(myListener!=null)
			myListener.callbackAction(21, null, null);
	}
	
	public void enterSelectMode()
	{
		if(myListener!=null)
			myListener.callbackAction(22, null, null);
	}
	
	public void exitSelectMode()
	{
		if(myListener!=null)
			myListener.callbackAction(23, null, null);
	}
	
	/**
	 * Accepts content only for ids still in mCacheSet and needs a controller. When the bundle
	 * lacks a title, callbackAction 9 asks the host to fill it in. If the title is still empty,
	 * the id is dropped so needCacheChapter may request it again. Exceptions from the controller
	 * are printed and swallowed.
	 */
	public void getContentById(Bundle bundle) {
		int id = bundle.getInt("ChapterID");
				
		Log("Reader","getContentById id:"+id+", mCacheSet:"+mCacheSet.contains(id));
		if(myListener==null || mCacheSet.contains(id)==false || mController==null)
			return;
		
		
		String name = bundle.getString("Title");
		if(name == null || name.isEmpty())
		{
			// Ask the listener to fill in the chapter title and content
			myListener.callbackAction(9, id, bundle);
			name = bundle.getString("Title");
			if(name == null || name.isEmpty())
			{
				if(mCacheSet.contains(id))
				{
					mCacheSet.remove(id);
				}
				return;
			}
		}
		String content = name+"\n";
		content += bundle.getString("Content");
		int type = 0;
		if(bundle.containsKey("ChapterType"))
			type = bundle.getInt("ChapterType");
		try {
			// The loading indicator is hidden before the chapter is added, so it goes away even if
			// adding throws.
			hideLoading();
			mController.addChapterContent(name,content,id,type,true,bundle);
			mController.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void notifyCanDisplay() {
		if(myListener!=null)
			myListener.callbackAction(12, null, null);		
	}

	public void notifyChangeFontSizeEnd() {
		if(myListener!=null)
			myListener.callbackAction(18, null, null);
	}
	
	public void notifySpecialClicked(int type, String url, boolean adDownload) {
		Log("Reader","notifyQuanClicked type:"+type+",url:"+url);
		if(myListener!=null)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("Type", type);
			bundle.putString("URL", url);
			bundle.putBoolean("ADDownload", adDownload);
			myListener.callbackAction(27, bundle, null);
		}
			
		
	}
	
	public void notifyStartTurnPage()
	{
		if(myListener!=null)
			myListener.callbackAction(33, null, null);
	}
	
	public void createPurchaseView()
	{
		if (myListener != null)
			myListener.callbackAction(25, null, null);
	}
	public void createCommentView()
	{
		if (myListener != null)
			myListener.callbackAction(31, null, null);
	}
	
	
	
	/**
	 * Sets forceQuit and drops the activity and view references; mController is kept, so later
	 * doAction calls still reach the finished controller.
	 */
	public synchronized void toFinish() {
		Log("Reader", "toFinish:"+this);
		openBookComplete = false;
		forceQuit = true;
		if (mController != null)
			mController.toFinish();
		myMainView = null;
		myRootView = null;
		myActivity = null;
		
	}
	
	public void openBookFailed(int error)
	{
		
		if(myListener!=null)
		{
			myListener.openBookFailed();
			// The error is sent as 10000 minus the code, e.g. -9 becomes 10009 and 3 becomes 9997.
			// This keeps failures apart from the 0 that openBook sends on success.
			myListener.callbackAction(19, null, 10000-error);
		}
	}
	

	public void setLibsPath(String path,String path2) {
		mLibsPath = path;
		TempPath = path2;
		// The font path is fixed and does not depend on either argument.
		mFontPath = "/sdcard/Font";
	}

	@Override
	public void addPlugin(DexClassLoader loader, String entry) {
		
	}

	/**
	 * Defaults to true when no controller exists.
	 */
	public boolean isDocumentTop() {
		boolean ret = true;
		if(mController!=null)
			ret = mController.isDocumentTop();
		Log("Reader","isDocumentTop:"+ret);
		return ret;
	}
	
	/**
	 * A failed cache drops the id and clears the loading flag without sending callbackAction 17. A
	 * successful one goes to getContentById, which still requires the id to be in mCacheSet.
	 */
	private void onCacheComplete(Bundle bundle)
	{
		int id = bundle.getInt("ChapterID");
		boolean state = bundle.getBoolean("State");
		Log("Reader","CacheComplete chapterId:"+id +", state:"+state);
		if(mController!=null)
		{
			if(state==false)
			{
				isLoadingShowing = false;
				if(mCacheSet.contains(id))
				{
					mCacheSet.remove(id);
				}
			}
			else
			{
					getContentById(bundle);
			}
		}
	}
	
	
	/**
	 * Dispatches host commands by number and ignores unknown codes. Cases 1, 8, 10000 and 10001
	 * answer by writing into a result Bundle. Most cases cast args directly, so a wrong type
	 * throws out of this method. For codes 19, 20 and 34, args is left out of the log line.
	 */
	public void doAction(int actionType, Object args, Object result) {
		if(actionType==19||actionType==20||actionType==34)
			Log("Reader", "doActionType:" + actionType +"|result:" + result);
		else
			Log("Reader", "doActionType:" + actionType +"|args:" + args + "|result:" + result);
		switch (actionType) {
			case 1:
				if (result != null && result instanceof Bundle)
					((Bundle) result).putBoolean("scale", false);
				break;
			case 2:
				// parseBoolean accepts "true" in any case; null args become the string "null" and
				// so false.
				NovelMode = Boolean.parseBoolean(String.valueOf(args));
				break;
			case 3:{
				Bundle bundle = (Bundle) args;
				Log("Reader", "setViewSize:"+bundle);
				// Merged into the stored bundle, so later keys override earlier ones and absent
				// keys keep their old values.
				mViewSizeBundle.putAll(bundle);
				if (mController != null) {
					if(mController.openComplete)
						mController.setViewSize(bundle);
				}
				break;
				}
			case 4:
				if (mController != null)
					mController.setTypeface((String) args);
				break;
			case 5:
				if (mController != null)
					mController.refresh();
				break;
			case 7:{
				if((args instanceof Bundle)&&(args!=null))
				{
					Bundle bundle = (Bundle)args;
					if(bundle.containsKey("Position"))
					{
						// "Position" is only stored for later use, while "Page" jumps immediately;
						// a bundle with both keys uses only Position.
						mSetPosition = true;
						mPosition = bundle.getInt("Position");
						if(mPosition ==-1)
							mPosition = 0;
						
					}
					else if(bundle.containsKey("Page"))
					{
						if(mController!=null)
							mController.gotoPosition(bundle.getInt("Page"));
					}
				}
				
				break;
				}
			
			case 8:
				if (mController != null && result instanceof Bundle) {
					((Bundle) result).putInt("Position",
							mController.getPosition());
				}
				break;
			case 9:
				if (mController != null)
						mController.setFontSize(Integer.parseInt(String.valueOf(args)));
				break;
			case 10000:{
				if (result != null && result instanceof Bundle) {
					((Bundle) result).putString("version", "1.1");
				}
				break;
				}
			case 11:
				if (mController != null)
						mController.setLineSpace(Float.parseFloat(String.valueOf(args)));
				break;
			case 10001:{
				if (result != null && result instanceof Bundle)
					((Bundle) result).putString("name", "MTTReader");
				break;
				}
			case 15:{
				if ((args instanceof Bundle)&&mController != null) {
					mController.setColor((Bundle) args, result!=null?(Bitmap) result:null);
				}
				break;
				}
			case 16:{
				try
				{
					if( (result instanceof Bitmap)){
						// Keeps an immutable ARGB_8888 copy instead of the caller's bitmap; any
						// failure, including a non-Bitmap result, leaves it null.
						batteryBg = ((Bitmap) result).copy(Bitmap.Config.ARGB_8888, false);
					}
					else
						batteryBg = null;
					
				
					if(mController != null)
						mController.refresh();
				}
				catch (Throwable ex) {
					batteryBg = null;
					ex.printStackTrace();
				}
				break;
				}
			
			case 17:
				if (mController != null) {
					mController.nextPage();
				}
				break;
			case 18:
				if (mController != null) {
					mController.prevPage();
				}
				break;

			case 19:
				openBookForNovel((Bundle) args);
				break;

			case 20: {
				if (args != null)
					onCacheComplete((Bundle) args);
				break;
				}

			case 21:
				if (mController != null)
						mController.setAnimationType(Integer.parseInt(String.valueOf(args)));
				break;
		
			case 23:
				if (mController != null) {
					mController.setScrollMode(Boolean.parseBoolean(String.valueOf(args)));
				}
				break;

			case 27:
				AccessoryEnable = Boolean.parseBoolean(String.valueOf(args));
				if (mController != null) {
					
					mController.refresh();
				}
				break;
			case 28: {
				if(args!=null&&result!=null){
					Bitmap snapshot = (Bitmap) result;
					if  (mController != null)
						mController.getSnapShot((Bundle)args,snapshot);
				}
					
				break;
				}
			case 29: {
				mTime = (String) args;
				if(mController != null)
				{
					
					// postInvalidate is used so a time update may come from a non-UI thread.
					if(mController.mView!=null)
						((View)mController.mView).postInvalidate();
				}
				break;
				}
				
			case 30:{
				try
				{
				// A string that does not parse leaves the previous percentage and skips the
				// refresh.
				mBatteryPercent = Float.parseFloat((String) args);
				}
				catch (Throwable ex) {
					break;
				}
				
				if(mController != null)
				{
					mController.refresh();
				}
				break;
				}
			case 31:{
				try{
					if((args instanceof Bitmap)){
						selectBarBitmap = ((Bitmap) args).copy(Bitmap.Config.ARGB_8888, false);
					}
					else
						selectBarBitmap = null;
				}
				catch (Throwable ex) {
					selectBarBitmap = null;
					ex.printStackTrace();
				}
				break;
				}
			case 32:{
				try{
					// The selected text is written back into the args bundle; a Throwable from the
					// controller writes an empty string instead.
					if(mController!=null&&args!=null)
						((Bundle)args).putString("selectContent", mController.getSelectContent());
				}
				catch(Throwable ex)
				{
					((Bundle)args).putString("selectContent", "");
				}
				
				break;
				}
			case 33:
				if(mController!=null)
				{
					mController.exitSelectMode();
				}
				break;
			case 34:{
				Bundle bundle = (Bundle)args;
				if(bundle!=null && mController != null)
					mController.updateNovelInfo(bundle);
				break;
				}
			case 35:
				mPV = (IReaderPurchaseView)args;
				break;
			case 36:{
				Bundle bundle = (Bundle) args;
				// Runs the extractor on the given file path.
				new NovelChapterExtractor(this).Extract(bundle.getString("FilePath"),null);
				break;
				}
			case 37: {
				
				if(mController!=null)
				{
					Bundle bundle = (Bundle) args;
					mController.startAutoTurnPage(bundle.getInt("Speed"));
				}
				break;
				}
			case 38:{
				if(mController!=null)
				{
					Bundle bundle = (Bundle) args;
					mController.setAutoTurnPageSpeed(bundle.getInt("Speed"));
				}
				break;
				}
			case 39:{
				if(mController!=null)
				{
					mController.stopAutoTurnPage();
				}
				break;
				}
			case 40:
				mCV = (IReaderCommentView)args;
				break;
			case 41:
				if(mController!=null)
				{
					Bundle bundle = (Bundle) args;
					mController.getTTSContent(bundle.getInt("ChapterId"),bundle.getInt("ParaId"), result);
				}
				break;
			case 42:
				if(mController!=null)
				{
					Bundle bundle = (Bundle) args;
					mController.setHighlightParagraph(bundle.getInt("ChapterId"),bundle.getInt("ParaId"));
				}
				break;
			default:
				break;
		}

	}
	

	/**
	 * Rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives 3*1.5+0.5 = 5.0, which is 5.
	 * Without an activity the dp value is returned unchanged.
	 */
	public int DP2Pixel(int dp) {
		int pixel = dp;
		if(myActivity != null)
		{
			final float scale = myActivity.getResources().getDisplayMetrics().density;
	        pixel = (int) (dp * scale + 0.5f);  
		}
        return pixel;
	}
	
	/**
	 * Uses 160 times the density, e.g. density 2.0 gives 320. The metrics are cached on the first
	 * call, and the method returns 0 only if no activity was set before then.
	 */
	public int getDisplayDPI()
	{
		
		if(myMetrics==null)
		{
			if(myActivity==null)
				return 0;
			myMetrics = new DisplayMetrics(); 
			myActivity.getWindowManager().getDefaultDisplay().getMetrics(myMetrics);
		}
		
		return (int)(myMetrics.density * 160);
		
	}

	/**
	 * Renders into the given bitmap through a second ReaderController built from mController,
	 * sized by this bundle rather than mViewSizeBundle. Throwables are printed and swallowed.
	 */
	public void getSnapShot(Bundle bundle,Bitmap view) {
		try{
			if(mController!=null)
			{
				ReaderController rc = new ReaderController(mController,this);
				rc.setViewSize(bundle);
				rc.getSnapShot(bundle,view);
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * Trims leading and trailing whitespace as Character.isSpace defines it, e.g. "\n  Text \n"
	 * becomes "Text", before passing the bundle on as callbackAction 28.
	 */
	public void notifyExtractorChapter(Bundle bundle) {
		if(myListener!=null)
		{
			String content = bundle.getString("Content");
			int length = content.length();
			int start = 0;
			int end = length;
			// trim whitespace on both ends
			while (end > 0 && Character.isSpace(content.charAt(end-1))) {
				end--;
			}
			while (start < end && Character.isSpace(content.charAt(start))) {
				start++;
			}
			
			bundle.putString("Content", content.substring(start, end));
			myListener.callbackAction(28, bundle, null);
		}
	}

	/**
	 * Sends the URL as "ADExposeUrl" with callbackAction 29; nothing is sent without a listener.
	 */
	public void notifyShowAD(String exposeURL) {
		Bundle bundle = new Bundle();
		if(myListener!=null)
		{
			bundle.putString("ADExposeUrl", exposeURL);
			myListener.callbackAction(29, bundle, null);
		}		
	}
}
