/*
 * Wraps an AnnotationPopup holding one reusable PopupMenuItem, anchored to the view given at
 * construction. show fills the item's title from the profile JSON and displays the popup at the
 * anchor's top end. updateUserImage can later set the same item's icon from an image file.
 */
package com.tordenex.bookshelf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.tordenex.bookshelf.mediator.BookshelfView;
import com.tordenex.components.AnnotationPopup;
import com.tordenex.components.PopupMenuItem;

import org.json.JSONObject;

/**
 * Profile popup under the action bar: one item with the user's name and, once downloaded, the
 * user's picture.
 */
public class BookshelfHelper {

	private AnnotationPopup popup;
	private View anchor;
	private PopupMenuItem profileItem;
	private BookshelfView listener;

	public BookshelfHelper(Activity activity, View view) {
		anchor = view;
		popup = new AnnotationPopup(activity);
		profileItem = new PopupMenuItem(0, "", null);
	}

	public void setListener(BookshelfView listener) {
		this.listener = listener;
	}

	/**
	 * A null profile keeps the previous title, which starts empty; a profile without a userName
	 * key gives an empty title.
	 */
	public void show(JSONObject profile, int yOffset) {
		if (profile != null) {
			profileItem.setTitle(profile.optString("userName", ""));
		}
		popup.addItem(profileItem);
		popup.showAtTopEnd(anchor, 0, yOffset);
	}

	public void updateUserImage(String path) {
		profileItem.setIcon(Drawable.createFromPath(path));
	}
}
