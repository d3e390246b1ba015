/*
 * Application subclass that, on start, resets a set of static timing counters, keeps the
 * application context in a static field, and swaps three of Typeface's built-in default fonts for
 * fonts from the assets folder through reflection. The timing helpers share the static timestamps
 * and the StringBuffer log. initTimeStemp must run first, and onCreate does that. After it,
 * timeDiff reports the time since that start, and timeDiff2 reports the time since its own
 * previous call while keeping a running total.
 */
package com.weldano.ytpoc;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

import app.util2.DebugLog;

public class ApplicationClass extends Application {

	public static final boolean REAL_MODE = true;

	public static final boolean DEBUG_MODE = false;

	public static final boolean IS_SPEED_LOG = false;

	/**
	 * Null until onCreate runs, so getContext returns null if it is called earlier.
	 */
	private static Context appContext;

	/**
	 * Text log built by timeDiff2, with one entry per call plus the running total; initTimeStemp
	 * replaces it with an empty buffer.
	 */
	public static StringBuffer mTimeStampSB = new StringBuffer();
	// app 실행 tiem stamp
	public static long app_start_TimeStamp;

	// 이전 TiemStmap
	public static long app_pre_TimeStamp;

	// 현재  TiemStmap
	public static long app_now_TimeStamp;

	// 총 Stmap diff
	public static double TimeDiffsum;

	/**
	 * setting font family
	 * 
	 * @param context
	 * @param defaultFontNameToOverride
	 * @param customFontFileNameInAssets
	 */
	public static void setDefaultFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
		overrideTypefaceField(defaultFontNameToOverride, Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets));
	}

	/**
	 * override font family
	 * 
	 * @param defaultFontNameToOverride
	 * @param customFontTypeface
	 */
	protected static void overrideTypefaceField(String defaultFontNameToOverride, Typeface customFontTypeface) {
		try {
			// Looks up the static field on Typeface by its exact name, such as SERIF. Setting it
			// with a null target works because the field is static, so later uses of that default
			// typeface get the asset font.
			final Field defaultField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
			defaultField.setAccessible(true);
			defaultField.set(null, customFontTypeface);
		} catch (NoSuchFieldException e) {
			// A missing field name or blocked access is only printed, and the platform default
			// stays in place.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the application context.
	 * 
	 * @return the application context.
	 */
	public static Context getContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//Log.d분석용
		DebugLog.d("ApplicationClass", "onCreate()");
		//TimeStamp분석용
		ApplicationClass.initTimeStemp();

		// Stored before the font overrides, so getContext is already set for any code those calls
		// reach.
		appContext = getApplicationContext();

		//font family override
		setDefaultFont(getApplicationContext(), "SERIF", "fonts/NotoSans-Regular.ttf");
		setDefaultFont(getApplicationContext(), "MONOSPACE", "fonts/Roboto-Light.ttf");
		// SERIF and SANS_SERIF both point at the same NotoSans file, so those two defaults render
		// alike.
		setDefaultFont(getApplicationContext(), "SANS_SERIF", "fonts/NotoSans-Regular.ttf");
	}

	public static void timeDiff(String mesg){
		app_now_TimeStamp = System.currentTimeMillis();
		// Milliseconds since initTimeStemp. The seconds figure is taken modulo 60, so 75000 ms
		// logs as 15.0 sec.
		double minus = app_now_TimeStamp-app_start_TimeStamp;
		DebugLog.d("TIMESTAMP", "["+mesg+"]"+" takes times:"+minus+" ("+((minus/1000) % 60)+" sec)");
	}

	public static void timeDiff2(String mesg){
		app_now_TimeStamp = System.currentTimeMillis();
		double minus = app_now_TimeStamp-app_pre_TimeStamp;
		double preTime = (minus/1000) % 60;
		// Each interval adds to the running total, which only initTimeStemp clears.
		TimeDiffsum += minus;

		double sumTime = (TimeDiffsum/1000) % 60;
		Log.d("TIMESTAMP", "["+mesg+"]"+" takes times:"+preTime );
		Log.i("TIMESTAMP", "TimeDiffsum:"+sumTime);
		mTimeStampSB.append(mesg).append(" : ").append(preTime).append("\n");
		mTimeStampSB.append("TimeDiffsum : ").append(sumTime).append("\n").append("\n");
		// Moving the previous mark forward makes the next call measure only the time since this
		// one.
		app_pre_TimeStamp = app_now_TimeStamp;
	}

	public static void initTimeStemp(){
		app_start_TimeStamp = System.currentTimeMillis();
		// Starting the previous mark at the start time makes the first timeDiff2 call measure from
		// app start.
		app_pre_TimeStamp = app_start_TimeStamp;
		app_now_TimeStamp = 0;
		TimeDiffsum = 0;
		mTimeStampSB = new StringBuffer();
	}

}
