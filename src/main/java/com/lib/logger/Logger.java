/*
 * Thin wrapper over android.util.Log with one method per level; the importance flag is accepted
 * but changes neither where nor how a message is written.
 */
package com.lib.logger;

import android.util.Log;

/**
 * Log output of the module. The last argument of each call is kept by the callers; it marks
 * messages that matter outside of debugging, which are written at the same level here.
 */
public class Logger {

	public static void v(String tag, String msg, boolean important) {
		Log.v(tag, msg);
	}

	public static void i(String tag, String msg, boolean important) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg, boolean important) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable e, boolean important) {
		Log.e(tag, msg, e);
	}
}
