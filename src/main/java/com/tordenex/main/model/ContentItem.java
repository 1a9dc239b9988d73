/*
 * Holds one downloadable content entry. populate fills it from JSON, toJSON writes it back, and
 * setters track download status, download id, book id and ISBN. Optional keys fall back to
 * defaults, while a missing required key throws inside populate, leaving every later field unset.
 * populate also makes sure the download URL starts with "/" and, when proxy downloads are on,
 * swaps audio and video extensions for .zip. notifyChange sends a NamedPayload to the Observable's
 * registered observers.
 */
package com.tordenex.main.model;

import app.events.NamedPayload;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem extends Observable implements Serializable {
	private String bookId;
	public String getChapterId() {
		return chapterId;
	}

	private String chapterId;
	private String dataUrl;
	private long downloadId;
	private int downloadStatus;
	private String downloadUrl;
	private Boolean downloadable;
	private int fileSize;
	private String id;
	private String isbn;
	private String launchFile;
	private int level;
	private int startRange;
	private String spineId;
	private String thumb;
	private String title;
	private String topicId;
	private String type;
	private String url;
	private String widgetId;
	private String widgetType;
	
	/**
	 * The string fields not set here, such as id, title and url, stay null until populate;
	 * org.json's put drops a key whose value is null, so toJSON leaves those keys out.
	 */
	public ContentItem() {
		downloadStatus = 0;
		downloadable = false;
		fileSize = 0;
		downloadUrl = "";
		level = 0;
		downloadId = 0;
		bookId = "";
		isbn = "";
	}

	public void setIsbn(final String isbn) {
		this.isbn = isbn;
	}
	
	public int getDownloadStatus() {
		return downloadStatus;
	}

	public String getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public int getFileSize() {
		return fileSize;
	}

	public String getSpineId() {
		return this.spineId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getTopicId() {
		return topicId;
	}
	
	public String getType() {
		return type;
	}
	
	public String getUrl() {
		return url;
	}
	
	public Boolean isDownloadable() {
		return downloadable;
	}

	/**
	 * Writes dataUrl under "data_url", the key populate reads, so the output can be fed back in.
	 * isbn and bookId are written, but populate does not read them back. The "/" prefix is not
	 * added a second time on a round trip.
	 */
	public String toJSON() {
	    JSONObject cnt = new JSONObject();
	    try {
			cnt.put("id", id);
			cnt.put("chapterId", chapterId);
			cnt.put("spineId", this.spineId);
		    cnt.put("thumb",thumb);
		    cnt.put("title",title);
		    cnt.put("topicId",topicId);
		    cnt.put("type",type);
		    cnt.put("url",url);
		    cnt.put("downloadUrl",downloadUrl);
		    cnt.put("fileSize",fileSize);
		    cnt.put("level",level);
		    cnt.put("downloadable",downloadable);
		    cnt.put("widgetId", widgetId);
		    cnt.put("widgetType", widgetType);
		    cnt.put("launchFile", launchFile);
		    cnt.put("data_url", dataUrl);
		    cnt.put("downloadStatus",downloadStatus);
		    cnt.put("downloadId",downloadId);
		    cnt.put("isbn", isbn);
		    cnt.put("bookId", bookId);
		    cnt.put("startRange", startRange);
		    
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cnt.toString();
	}
	
	/**
	 * The eight keys read first are required. A missing one throws JSONException, which is caught
	 * and printed, and that field and all later ones keep their previous values.
	 */
	public void populate(JSONObject obj, boolean proxyDownloadEnabled) {
		try {
			id = obj.getString("id");
			chapterId = obj.getString("chapterId");
			this.spineId = obj.getString("spineId");
			thumb = obj.getString("thumb");
			title = obj.getString("title");
			topicId = obj.getString("topicId");
			type = obj.getString("type");
			url = obj.getString("url");
			
			// When startRange is absent, the previous value stays (0 on a new item); it is not
			// reset.
			if(obj.has("startRange")) {
				startRange = obj.getInt("startRange");
			}
			
			downloadable = (obj.has("downloadable")) ? obj.getBoolean("downloadable") : false;
			fileSize = (obj.has("fileSize")) ? obj.getInt("fileSize") : 0;
			level = (obj.has("level")) ? obj.getInt("level") : 0;
			
			String tDownloadUrl = getOptionalString("downloadUrl", obj);
			// A missing downloadUrl becomes "" and then "/". The check also catches a slash later
			// in the string, so "m/a.mp3" becomes "/m/a.mp3".
			if (tDownloadUrl.indexOf("/") != 0) {
				tDownloadUrl = "/" + tDownloadUrl;
			}
			
			widgetId = getOptionalString("widgetId", obj);

			
			widgetType = getOptionalString("widgetType", obj);
			
			// Uses widgetType, so it must run after widgetType is read.
			tDownloadUrl = rewriteMediaUrl(proxyDownloadEnabled, tDownloadUrl, widgetType);
			downloadUrl = tDownloadUrl;
			launchFile = getOptionalString("launchFile", obj);
			dataUrl = getOptionalString("data_url", obj);
			
			downloadStatus = (obj.has("downloadStatus")) ? obj.getInt("downloadStatus") : 0;
			downloadId = (obj.has("downloadId")) ? obj.getLong("downloadId") : 0;
	            
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long getDownloadId() {
		return downloadId;
	}

	/**
	 * Returns "" for an absent key, which keeps the later indexOf and equalsIgnoreCase calls from
	 * running on null.
	 */
	private String getOptionalString(final String inKey, final JSONObject inOB) throws JSONException {
		if(inOB.has(inKey)) {
			return inOB.getString(inKey);
		}
		else {
			return "";
		}
	}

	/**
	 * Only the last ".mp3" or ".mp4" in the path is changed. For example,
	 * "/m/a.mp3" with widget-audio becomes "/m/a.zip".
	 */
	private String rewriteMediaUrl(boolean proxyDownloadEnabled, final String inUrl, final String widgetType) {
		// When enabled, audio and video download URLs point at their zip counterparts.
		String result = inUrl;

		// With the flag on, "/v/a.mp4" with widget-video gives "/v/a.zip", but "/v/a.mp4" with
		// widget-audio is left unchanged, because each extension pairs only with its own widget
		// type. The widget type is compared ignoring case; the extension match is case-sensitive.
		if(proxyDownloadEnabled) {
			if (result.contains(".mp3") && widgetType.equalsIgnoreCase("widget-audio")) {
				result = replaceLast(result, ".mp3", ".zip");
			}
			else if (result.contains(".mp4") && widgetType.equalsIgnoreCase("widget-video")) {
				result = replaceLast(result, ".mp4", ".zip");
			}
		}
		
		return result;
		
	}

	/**
	 * Splices inNew over the last occurrence by joining the text before index with the text after
	 * index plus the length of inOld. Callers check contains first, so index is at least 0.
	 */
	private static String replaceLast(final String inText, final String inOld, final String inNew) {
		final int index = inText.lastIndexOf(inOld);
		return inText.substring(0, index) + inNew + inText.substring(index + inOld.length());
	}
	
	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	/**
	 * setChanged is required because Observable.notifyObservers only notifies observers while the
	 * changed flag is set. Each observer receives the NamedPayload built from name and obj.
	 */
	public void notifyChange(final String name, final Object obj) {
		final NamedPayload payload = new NamedPayload(name, obj);
		setChanged();
		notifyObservers(payload);
		clearChanged();
	}
}
