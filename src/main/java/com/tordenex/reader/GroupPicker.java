package com.tordenex.reader;

import android.webkit.WebView;

import com.taldatra.util.EncryptedArchive;
import com.tordenex.reader.webbridge.JSObserver;

import java.io.InputStream;

/**
 * Group selection and storage operations used by the reader. It also extends JSObserver.
 */
public interface GroupPicker extends JSObserver{

	public EncryptedArchive getGroupInfo();

	public void attachWebView(WebView webView);

	/**
	 * Takes a boxed Boolean, so callers may pass null.
	 */
	public void setVisibleFlag(Boolean flag);

	public void putValue(String key, String value);

	public String getSelectedGroup();

	public void onGroupPicked();

	/**
	 * Opens a stream for the named group, read through the given EncryptedArchive.
	 */
	public InputStream openGroupStream(String groupName, EncryptedArchive keyStore);
	
}
