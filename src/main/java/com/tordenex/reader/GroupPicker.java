package com.tordenex.reader;

import android.webkit.WebView;

import c.a.a.a.b.e;

import com.taldatra.util.EncryptedArchive;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Group selection and storage operations used by the reader. It also extends e.
 */
public interface GroupPicker extends e{
	
	public void refreshGroups();

	public EncryptedArchive getGroupInfo();

	public String getGroupKey();

	public void setGroupName(String groupName);
	
	public void setProgress(int visible);
	
	public void selectGroup(String groupKey);
	
	public void showGroupList();

	public boolean isGroupSelected();

	public void attachWebView(WebView webView);

	public void onGroupChosen();

	public void confirmGroupPick();

	public void openPicker();

	/**
	 * Takes a boxed Boolean, so callers may pass null.
	 */
	public void setVisibleFlag(Boolean flag);

	public String getGroupValue(String key);

	public void putValue(String key, String value);

	public String getSelectedGroup();

	public void onGroupsLoaded();

	public void onDismissGroups();

	public void showPicker();

	public String getGroupLabel();

	public void onGroupPicked();

	public void selectCurrentGroup();

	/**
	 * Opens a stream for the named group, read through the given EncryptedArchive.
	 */
	public InputStream openGroupStream(String groupName, EncryptedArchive keyStore);

	public void showPickerFor(String key);

	public void removeGroup(String groupKey);

	public void onPickerHidden();

	public void onPickerShown();

	public void clearGroups();

	public void closePicker();
	
	public void applyGroupJson(JSONObject groupObject);

	public void updateGroupList();

	/**
	 * The int argument is passed through unchanged together with the message.
	 */
	public void showMessage(int i, String message);

	public void onGroupsReset();

	public void onGroupsRefresh();

	public void onGroupsError();

	public void resetGroups();

	public void onGroupsCleared();
	
}
