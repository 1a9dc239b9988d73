package com.tordenex.main;

import android.content.Context;

/**
 * The application context, for code that has no context of its own.
 */
public class AppContext {

	private static Context context;

	public static void init(Context appContext) {
		context = appContext.getApplicationContext();
	}
}
