/*
 * Holds one Context set by init and offers static accessors for resources, system services and the
 * sofo.xml preferences that store the chosen language. Every method except init reads mContext, so
 * init must run first. AddressHelper depends on getLanguage to choose its name column.
 */
package com.dorrivex.sofo.app2.control.Helper;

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

/**
 * Context方法的辅助类
 */
public class ContextHelper {
	public static final String FILE_NAME = "sofo.xml";
	private static final String LANGUAGE = "language";
	/**
	 * Static field shared by every caller for the life of the process.
	 */
	private static Context mContext;
	private static File rootFile;
	private static Handler handler;

	public static void init(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	public static SharedPreferences getSharedPreferences() {
		return getContext().getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
	}

	public static Locale getLanguage() {
		// Only the saved values "en" and "zh" map to fixed locales; the fallback "??" and any
		// other value give the device default.
		switch (getLanguageName()) {
			case "en":
				return Locale.ENGLISH;
			case "zh":
				return Locale.CHINESE;
			default:
				return Locale.getDefault();
		}
	}

	public static String getLanguageName() {
		SharedPreferences preferences = getSharedPreferences();
		// "??" is the value returned when no language has been saved.
		return preferences.getString(LANGUAGE, "??");
	}

	public static String getString(int resId) {
		return mContext.getString(resId);
	}

	public static String getString(int resId, Object... formatArgs) {
		return mContext.getString(resId, formatArgs);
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

	public static File getDir() {
		return mContext.getCacheDir();
	}

	public static int getDisplayWidth() {
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	public static void hideSoftInput(EditText view) {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static PowerManager.WakeLock newWakeLock() {
		PowerManager pm = (PowerManager) getContext().getSystemService(
				Context.POWER_SERVICE);
		// The lock is only created here, so the caller must acquire and release it.
		return pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyTag");
	}


	public static void saveLanguage(Locale locale) {
		if (locale == null)
			return;
		SharedPreferences shared = getSharedPreferences();
		SharedPreferences.Editor edit = shared.edit();
		// locale.toString() is stored, so Locale.CHINESE saves "zh", while a locale with a country
		// such as zh_CN saves "zh_CN". That value matches neither case in getLanguage.
		edit.putString(LANGUAGE, locale.toString());
		// commit writes synchronously, and its boolean result is ignored.
		edit.commit();
	}

	/**
	 * With a null root, layout params from a parent are not applied to the inflated view.
	 */
	public static View inflate(int layoutId) {
		return View.inflate(mContext, layoutId, null);
	}

	public static Handler getHandler() {
		if (handler == null) {
			// Created on the first call and bound to the Looper of the calling thread, so that
			// first call must come from a thread that has a Looper.
			handler = new Handler();
		}
		return handler;
	}

	public static ContentResolver getContentResolver() {
		return getContext().getContentResolver();
	}
}
