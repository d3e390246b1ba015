/*
 * Static logging front end that stays silent until setDebug(true). Each level method drops null
 * input and wraps the message with formatLog, which adds a short caller trace from the current
 * thread's stack and a closing rule line. Everything is written under one fixed logcat tag; the
 * tag argument only labels lines inside the text. logDebug splits long messages into
 * 4000-character pieces, and logIntent flattens an Intent into one debug message.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;

public class DebugLog {
	private static String logTag = "RpClient" + "_";
	private static boolean debugEnabled = false;
	/**
	 * Index where findCallerIndex starts scanning the stack array for the first frame outside
	 * DebugLog.
	 */
	private static int stackOffset = 5;

	public static void setDebug(Boolean debugEnabled) {
		try {
			// Unboxing a null Boolean throws NullPointerException, which is caught and logged
			// here, leaving the flag unchanged.
			DebugLog.debugEnabled = debugEnabled;
		} catch (Exception e) {
			Log.e(logTag, "set Debug Error : " + e.getMessage());
		}
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static void logDebug(String tag, String msg) {
		if (debugEnabled) {
			if (msg == null)
				return;

			// logcat truncates long lines, so long messages are split into 4000-char chunks
			if (msg.length() > 4000) {
				Log.v(logTag, "msg.length = " + msg.length());
				// For a 9000-character message segment is 2, so the pieces are 0-4000, 4000-8000
				// and 8000 to the end.
				int segment = msg.length() / 4000;
				for (int i = 0; i <= segment; i++) {
					int nextValue = (i + 1) * 4000;
					if (nextValue >= msg.length()) {
						Log.d(logTag, formatLog(tag, msg.substring(i * 4000)));
					} else {
						Log.d(logTag, formatLog(tag, msg.substring(i * 4000, nextValue)));
					}
				}
			} else {
				Log.d(logTag, formatLog(tag, msg));
			}
		}
	}

	public static void logDebugMessage(String msg) {
		if (debugEnabled) {
			if (msg == null)
				return;
			Log.d(logTag, formatLog("", msg));
		}
	}

	public static void logErrorMessage(String msg) {
		if (debugEnabled) {
			if (msg == null)
				return;
			Log.e(logTag, formatLog("", msg));
		}
	}

	
	public static void logError(String tag, String msg) {
		if (debugEnabled) {
			if (msg == null)
				return;
			Log.e(logTag, formatLog(tag, msg));
		}
	}

	public static void logInfo(String tag, String msg) {
		if (debugEnabled){
			if (msg == null)
				return;
			Log.i(logTag, formatLog(tag, msg));
		}
	}

	public static void logWarn(String tag, String msg) {
		if (debugEnabled) {
			if (msg == null)
				return;
			Log.w(logTag, formatLog(tag, msg));
		}
	}

	public static void logVerbose(String tag, String msg) {
		if (debugEnabled) {
			if (msg == null)
				return;
			Log.v(logTag, formatLog(tag, msg));
		}
	}

	public static void logException(String tag, Exception e) {
		if (debugEnabled) {
			if (e == null)
				return;
			Log.e(logTag, tag + ": " + e.getMessage());
		}
	}

	/**
	 * Unlike the other methods it builds the text even when debugging is off. A null Intent yields
	 * an empty message.
	 */
	public static void logIntent(String tag, Intent data) {
		StringBuilder sb = new StringBuilder();
		if (data != null) {
			if (data.getData() != null) {
				sb.append("host").append(" : ").append(data.getData().getHost()).append("\n");
				sb.append("Scheme").append(" : ").append(data.getData().getScheme()).append("\n");
				sb.append("path").append(" : ").append(data.getData().getPath()).append("\n");
				sb.append("query").append(" : ").append(data.getData().getQuery()).append("\n");
			}
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Iterator<String> it = bundle.keySet().iterator();

				sb.append("Dumping Intent start").append("\n");
				while (it.hasNext()) {
					String key = it.next();
					sb.append("[" + key + " = " + bundle.get(key) + "]").append("\n");
				}
				sb.append("Dumping Intent end").append("\n");
			}

		}
		logDebug(tag, sb.toString());
	}

	/**
	 * Keeps the part after the last dot, e.g. com.a.B becomes B. A name without a dot is returned
	 * whole, since lastIndexOf gives -1.
	 */
	private static String simpleClassName(final String className) 
	{
		if (TextUtils.isEmpty(className)) return "";
	    return className.substring(className.lastIndexOf(".") + 1);
	}
	
	/**
	 * Writes up to two frames past the caller index, the caller's caller first and then the direct
	 * caller. Each frame shows the tag, the simple class name, the method and file:line.
	 * Indentation grows after each frame written, and a newline follows only the first one.
	 */
	private static String buildCallerTrace(String tag) 
	{
		final java.lang.StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		
		final int index = findCallerIndex(stack);
		
		int CALL_STACK_SIZE = 2;
		// Shrinks the count when fewer than two frames remain past index, e.g. a stack length of 8
		// with index 7 gives 8-7-1 = 0 frames.
		if (index + CALL_STACK_SIZE > stack.length) CALL_STACK_SIZE = stack.length - index - 1;
		else CALL_STACK_SIZE = 2;
		
		StringBuilder buffer = new StringBuilder();
		String space = " ";
		int i = CALL_STACK_SIZE;
		while (i >= 1)
		{
			if (i + index < stack.length)
			{
				buffer.append(tag);
				buffer.append(space);
				buffer.append(simpleClassName(stack[index + i].getClassName()));

				buffer.append(".");

				buffer.append(stack[index + i].getMethodName());

				buffer.append(" ");
				buffer.append(" (");
				buffer.append(stack[index + i].getFileName());
				buffer.append(":");
				buffer.append(stack[index + i].getLineNumber());
				buffer.append(")");

				space += "   ";

				if (i == CALL_STACK_SIZE) buffer.append("\n");
			}
			i--;
		}
		return buffer.toString();
	}

	/**
	 * Returns the index just before the first non-DebugLog frame at or after stackOffset, that is
	 * DebugLog's last frame. Returns -1 when every scanned frame belongs to DebugLog.
	 */
	private static int findCallerIndex(java.lang.StackTraceElement[] stack) 
	{
		for (int i = stackOffset; i < stack.length; i++) 
			if (!TextUtils.equals(stack[i].getClassName(), DebugLog.class.getName())) return i - 1;
		return -1;
	}

	private static String formatLog(String tag, String message)
	{
		final String stackTrace = buildCallerTrace(tag);
		// Lays out the tagged caller trace, the tagged message and a tagged horizontal rule,
		// separated by newlines.
		return tag + " " + stackTrace + "\n" + tag + " " + message+ "\n" + tag + " \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
	}
}
