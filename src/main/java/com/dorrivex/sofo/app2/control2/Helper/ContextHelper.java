/*
 * Holds one process-wide Context, set by init, and sends resource lookups, system services, layout
 * inflation and the private "sofo.xml" preferences through it. init must run before those calls,
 * because they dereference the stored Context. saveLanguage stores Locale.toString() under
 * "language", and getLanguage reads it back.
 */
package com.dorrivex.sofo.app2.control2.Helper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.util.Locale;

public class ContextHelper {

	/**
	 * Being static, whatever Context is passed stays reachable for the life of the process.
	 */
	private static Context mContext;

	public static void init(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	/*------------------------------------------------------*/
	public static final String FILE_NAME = "sofo.xml";

	public static SharedPreferences getSharedPreferences() {
		return mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/*----------------------------------------------------------*/
	private static final String LANGUAGE = "language";

	/**
	 * 返回当前选择的语言
	 * 
	 * @return
	 */
	public static Locale getLanguage() {
		String name = getLanguageName();
		// Only exact "en" and "zh" match: Locale.SIMPLIFIED_CHINESE saves as "zh_CN", and that
		// value, like the unset default "??", falls back to the device locale.
		switch (name) {
		case "en":
			return Locale.ENGLISH;
		case "zh":
			return Locale.CHINESE;
		default:
			return Locale.getDefault();
		}
	}

	public static String getLanguageName() {
		return getSharedPreferences().getString(LANGUAGE, "??");
	}

	/*--------------------------------------------------------*/
	public static String getString(int resId) {
		return mContext.getString(resId);
	}

	public static String getString(int resId, Object... format) {
		return mContext.getString(resId, format);
	}

	public static int getColor(int resId) {
		return mContext.getResources().getColor(resId);
	}

	public static int getDimen(int resId) {
		return mContext.getResources().getDimensionPixelSize(resId);
	}

	public static int[] getIntArray(int resId) {
		return mContext.getResources().getIntArray(resId);
	}

	public static String[] getStringArray(int resId) {
		return mContext.getResources().getStringArray(resId);
	}

	public static Drawable getDrawable(int resId) {
		return mContext.getResources().getDrawable(resId);
	}

	private static File rootFile;

	/**
	 * 获得缓存目录
	 * 
	 * @return
	 */
	public static File getDir() {
		return mContext.getCacheDir();
	}

	/**
	 * 获取屏幕的宽度
	 * 
	 * @return
	 */
	public static int getDisplayWidth() {
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		// Width in pixels of the default display.
		int width = wm.getDefaultDisplay().getWidth();
		return width;
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param et
	 */
	public static void hideSoftInput(EditText et) {
		InputMethodManager imm = ((InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE));
		// HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
		imm.hideSoftInputFromWindow(et.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 创建保持屏幕亮起（暗光）的WakeLock
	 * 
	 * @return
	 */
	public static PowerManager.WakeLock newWakeLock() {
		PowerManager pm = (PowerManager) getContext().getSystemService(
				Context.POWER_SERVICE);
		// The screen only stays on (dimmed) while the caller holds the lock, from acquire to
		// release.
		return pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyTag");
	}

	/**
	 * 保存当前的语言
	 * 
	 * @param locale
	 */
	public static void saveLanguage(Locale locale) {
		if (locale == null) {
			return;
		}
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(LANGUAGE, locale.toString());
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * 获取Layout
	 * 
	 * @param id
	 * @return
	 */
	public static View inflate(int id) {
		return View.inflate(mContext, id, null);
	}

	/*----------------------------------------------------------*/

	private static Handler handler;

	/**
	 * 获取Handler，首次调用时在当前线程创建
	 */
	public static Handler getHandler() {
		if (handler == null) {
			// The Handler binds to the Looper of the thread that first calls this, so that thread
			// must have one. Later callers on any thread post to that first thread.
			handler = new Handler();
		}
		return handler;
	}

	/*-----------------------------------------------------------*/
	public static ContentResolver getContentResolver() {
		return mContext.getContentResolver();
	}
}
