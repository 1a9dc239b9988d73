package com.tordenex.bookshelf;

import android.app.Activity;
import android.view.View;

import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.mediator.BookshelfView;
import com.tordenex.components.AnnotationPopup;

import org.json.JSONObject;

/**
 * Receives JSON data, bookshelf events and messages. The handlers shown do nothing with what they
 * receive.
 */
public class BookshelfHelper {

	public BookshelfHelper(Activity activity, View view) {
		new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.getId();
			}
		};
		new AnnotationPopup(activity);
		AppUtils.getInstance();
	}

	public void onJsonData(JSONObject jsonObj, int viewId) {
	}

	public void onBookshelfEvent(BookshelfView bookshelfView) {
	}

	public void onMessage(String msg) {
	}
}
