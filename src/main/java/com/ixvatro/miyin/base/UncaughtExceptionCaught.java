/*
 * The first getInstance call installs this object as the process-wide default uncaught-exception
 * handler and remembers the handler that was there before. Each uncaught exception is logged and
 * then passed on to that earlier handler.
 */
package com.ixvatro.miyin.base;

import android.content.Context;

import com.ixvatro.miyin.util.Log;

public class UncaughtExceptionCaught implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
	private final static String TAG = "UncaughtException";
	private static UncaughtExceptionCaught INSTANCE;
	
	private UncaughtExceptionCaught(Context context) {
		// The earlier handler must be read before it is replaced; otherwise this object would
		// delegate to itself.
		mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	public static UncaughtExceptionCaught getInstance(Context context){
		if(INSTANCE==null) INSTANCE = new UncaughtExceptionCaught(context);
		return INSTANCE;
	}
	@Override
	public void uncaughtException(Thread thread, final Throwable ex) {
			Log.e(TAG, "", ex);
			// Delegating lets the earlier handler's normal crash handling still run after the log
			// entry is written.
			mDefaultExceptionHandler.uncaughtException(thread, ex);
	}

}
