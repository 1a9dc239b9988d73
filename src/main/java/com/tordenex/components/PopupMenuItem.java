/*
 * Holds the title, icon and id for one AnnotationPopup row, plus an enabled flag that
 * AnnotationPopup reads after a click to decide whether to close itself.
 */
package com.tordenex.components;

import android.graphics.drawable.Drawable;

public class PopupMenuItem {
	
	private String title;
	private Drawable icon;
	/**
	 * Defaults to false; AnnotationPopup closes the popup after a click on an item whose flag is
	 * false.
	 */
	private boolean enabled;
	/**
	 * -1 marks an item created without an id, including every item from the no-argument
	 * constructor.
	 */
	private int itemId = -1;
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public String getTitle() {
		return title;
	}
	
	public boolean getEnabled() {
		return enabled;
	}
	
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	
	public void setItemId(int id) {
		this.itemId = id;
	}
	public int getItemId() {
		return itemId;
	}
	
	public PopupMenuItem(int id,String title, Drawable icon) {
		this.title = title;
		this.icon = icon;
		this.itemId = id;
	}

	public PopupMenuItem() {
		this(-1, null, null);
	}
}
