/*
 * Turns analytics calls into log lines only. createTracker must run before the send methods, or
 * each line starts with "null" in place of the tracker's name. init and the tracker key do nothing
 * here.
 */
package app.util;

import android.content.Context;
import android.util.Log;

/**
 * Analytics event sink. No tracking service is bundled, so events go to the log under the
 * current tracker's name.
 */
public class Analytics {

	private static final String TAG = "Analytics";
	public static String userId;
	private static String trackerName;
	private static int orientation;

	public static void init(Context context) {
	}

	public static void setOrientation(int value) {
		orientation = value;
	}

	public static void createTracker(String name, String trackerKey, Context context) {
		trackerName = name;
	}

	public static void sendEvent(String category, String action) {
		// Info-level log entries under one tag, e.g. tracker "shelf" with category "book" and
		// action "open" logs "shelf: book / open".
		Log.i(TAG, trackerName + ": " + category + " / " + action);
	}

	public static void sendEventWithLabel(String category, String action, String label) {
		Log.i(TAG, trackerName + ": " + category + " / " + action + " / " + label);
	}

	public static void sendEventWithValue(String category, String action, String label, long value, String bookId) {
		Log.i(TAG, trackerName + ": " + category + " / " + action + " / " + label + " = " + value + " (" + bookId + ")");
	}
}
