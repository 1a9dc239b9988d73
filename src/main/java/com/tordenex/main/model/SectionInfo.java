/*
 * Section metadata kept as strings plus a numeric start range; parse fills it from a JSON object
 * and toJSON writes it back. The constructor sets every string field to "", so toJSON emits every
 * key even before parse runs. A failed parse leaves the fields it did not reach at their earlier
 * values.
 */
package com.tordenex.main.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionInfo implements Serializable {
	private String chapterId;
	private String dataUrl;
	private String id;
	private String spineId;
	private String thumb;
	private String title;
	private String topicId;
	private String type;
	private String url;
	private String widgetType;
	private String testId;
	private int startRange;
	
	public SectionInfo() {
		id = "";
		title = "";
		type = "";
		thumb = "";
		spineId = "";
		topicId = "";
		chapterId = "";
		url = "";
		widgetType = "";
		dataUrl = "";
		testId = "";
	}
	
	public String getChapterId() {
		return chapterId;
	}

	public String getId() {
		return id;
	}	
	public String getSpineId() {
		return this.spineId;
	}
	
	public String getTestId() {
		return this.testId;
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
	
	/**
	 * startRange goes out as 0 when parse never set it.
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
		    cnt.put("widgetType", widgetType);
		    // Written under "dataUrl"; parse reads "data_url" or "dataUrl".
		    cnt.put("dataUrl", dataUrl);
		    
		    cnt.put("startRange", startRange);
		    cnt.put("testId", testId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cnt.toString();
	}
	
	/**
	 * The first eight keys, one of data_url or dataUrl, and widgetType are required. A missing one
	 * throws, is caught and printed, and leaves that field and every later one unchanged.
	 */
	public void parse(JSONObject obj) {
		try {
			id = obj.getString("id");
			chapterId = obj.getString("chapterId");
			this.spineId = obj.getString("spineId");
			thumb = obj.getString("thumb");
			title = obj.getString("title");
			topicId = obj.getString("topicId");
			type = obj.getString("type");
			url = obj.getString("url");
			
			// data_url wins when both keys are present. With neither, getString("dataUrl") throws,
			// and widgetType, startRange and testId are not read.
			dataUrl = obj.has("data_url") ? obj.getString("data_url") : obj.getString("dataUrl");
			widgetType = obj.getString("widgetType");
			// When absent, the optional startRange and testId keep their earlier values, 0 and ""
			// on a new object.
			if(obj.has("startRange")) {
				startRange = obj.getInt("startRange");
			}
			
			if(obj.has("testId")) {
				testId = obj.getString("testId");
			}	            
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
