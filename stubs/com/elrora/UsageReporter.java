package com.elrora;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the usage analytics SDK's reporter (com.elrora.UsageReporter), which no package
 * registry serves. Each call only writes the event to the log; nothing is recorded or sent. A pause
 * hands the sending of the usage to the project's own UsageThread, which runs it on its thread.
 */
public class UsageReporter {

	private static final String TAG = "UsageReporter";

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getName());
		new UsageThread(context).start();
	}

	public static void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getName());
	}

	public static void recordEvent(Context context, String event) {
		Log.i(TAG, "event " + event);
	}

	public static void recordLabeledEvent(Context context, String event, String label) {
		Log.i(TAG, "event " + event + " label " + label);
	}

	public static void recordSessionStart(Context context) {
		Log.i(TAG, "session start");
	}

	public static void recordSessionEnd(Context context, String event) {
		Log.i(TAG, "session end " + event);
	}

	public static void sendUsage(Context context) {
		Log.i(TAG, "send usage");
	}

	public static void flushUsage(Context context) {
		Log.i(TAG, "flush usage");
	}
}
