/*
 * Turns a book JSON object into an id, a plain-text title, a url, spine ids and a list of topics;
 * the inner Topic class parses each topic entry with the same steps. Titles go through
 * Html.fromHtml, so markup and entities come out as plain text. A missing required key throws
 * JSONException, which is caught and printed; parsing stops there, and fields not yet reached keep
 * their previous values.
 */
package com.tordenex.main.model;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book implements Serializable {

	public class Topic implements Serializable {
		private String id;
		private String[] spines;
		private String title;
		private String url;
		public Topic() {
			
		}
		public String getId() {
			return id;
		}
		public String[] getSpines() {
			return spines;
		}
		public String getTitle() {
			return title;
		}
		public String getUrl() {
			return url;
		}
		/**
		 * Needs "id", "title", "url" and a "spines" array. If any of them is missing, spines stays
		 * null on a new Topic, and Book.parse then drops the topic through its null check.
		 */
		public void parse(final JSONObject obj) {
			try {
				id = obj.getString("id");
				title = Html.fromHtml(obj.getString("title")).toString();
				url = obj.getString("url");
				JSONArray a = obj.getJSONArray("spines");
				String [] items = new String[a.length()];
				for(int i = 0 ; i < a.length(); i++ ) { 
				      items[i] = a.getString(i);
				}
				spines = items;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	private String id;
	
	public Boolean isForSample() {
		return forSample;
	}

	/**
	 * Starts true, but parse sets it to false when the key is absent, so true remains only on a
	 * Book that was never parsed.
	 */
	private Boolean forSample = true;

	private String [] spines;
	
	public String getId() {
		return id;
	}

	public String[] getSpines() {
		return spines;
	}

	private String title;
	public String getTitle() {
		return title;
	}

	ArrayList<Topic> topics;
	
	public ArrayList<Topic> getTopics() {
		return topics;
	}

	public String getUrl() {
		return url;
	}

	private String url;

	public Book() {
		topics = new ArrayList<Topic>();
	}
	public void parse(final JSONObject obj) {
		try {
			id = obj.getString("id");
			title = Html.fromHtml(obj.getString("title")).toString();
			url = obj.getString("url");
			forSample = (obj.has("forSample")) ? obj.getBoolean("forSample") : false;
	
			JSONArray spineList = obj.getJSONArray("spines");
			String [] items = new String[spineList.length()];
			for(int i = 0 ; i < spineList.length(); i++ )
			  items[i] = spineList.getString(i);
			spines = items;
			
			// Example: topics [A with spines [s1], B without, C with [s2]] give B the list [s1]. A
			// first topic without spines gets the book's own spine list. The put writes into the
			// caller's JSON object.
			if(obj.has("topics")) {
				JSONArray topicList = obj.getJSONArray("topics");
				for(int i = 0; i < topicList.length(); i++) {
					Topic t = new Topic();
					JSONObject tObj = topicList.getJSONObject(i);
					// A topic without spines takes the most recent spine list seen.
					if(tObj.has("spines")) {
						spineList = tObj.getJSONArray("spines");
					}
					else {
						tObj.put("spines", spineList);
					}
					t.parse(tObj);
					// Only topics whose parse reached the spines assignment are kept.
					if(t.getSpines() != null) {
						topics.add(t);
					}
				}
				
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
