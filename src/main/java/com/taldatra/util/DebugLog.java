/*
 * Writes a debug-level Android log line under the given tag, with " :: " before the message.
 */
package com.taldatra.util;

import android.util.Log;

public class DebugLog {

	public static void debug(String tag,String message){
		
		Log.d(tag, " :: " + message);
	}
	
}
