/*
 * Shared base for the app's fragment activities: every context it attaches goes through
 * LocaleContextWrapper, the saved language is reapplied before configuration changes and state
 * saves, analytics gets the current orientation, and on a complete memory trim the activity
 * finishes itself unless its local class name equals BookshelfActivity's class name.
 */
package com.tordenex.main;

import app.util.Analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;

import locale.context.LocaleContextWrapper;

public class BaseActivity extends FragmentActivity{

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new LocaleContextWrapper(newBase));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AppUtils.getInstance().applySavedLanguage(this);
		super.onConfigurationChanged(newConfig);
		// Reads the orientation after super has applied newConfig to the resources.
		Analytics.setOrientation(getResources().getConfiguration().orientation);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		AppUtils.getInstance().applySavedLanguage(this);
		super.onSaveInstanceState(outState);
	}
	
	@Override 
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		  
		if (level == TRIM_MEMORY_COMPLETE) {
			Log.d("reader", "onTrimMemoryComplete" + getLocalClassName());
			if (!getLocalClassName().equals(BookshelfActivity.class.getName()))
				this.finish(); 
		}
	}
}
