/*
 * Declares a single no-argument callback, onChanged, for change notifications.
 */
package com.tordenex.reader.feeds.presenter;

public interface FeedsCallback 
{
	public void onChanged();
}
