/*
 * Keeps a bounded stack of reading positions, each a JSON object with bookId, spineId and anchor.
 * push adds or replaces the newest entry, and goBack drops it and returns the one before. capacity
 * starts at 0, and with 0 every non-replacing push onto a non-empty stack evicts the oldest entry,
 * so the stack never grows past one entry until setCapacity is called.
 */
package com.tordenex.main.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationHistory {
	private int capacity;
	private ArrayList<JSONObject> entries;
	
	public NavigationHistory() {
		entries = new ArrayList<JSONObject>();
	}
	
	public void setCapacity(final int incomingCapacity) {
		this.capacity = incomingCapacity;
	}
	
	/**
	 * Example: entries [A,B,C] return B's JSON and leave [A,B]. With one or zero entries it
	 * returns null and removes nothing, so the first entry is never popped.
	 */
	public String goBack() {
		String result = null;
		int count = entries.size();
		if(count > 1) {
			result = entries.get(count-2).toString();
			entries.remove(count-1);
			
		}
		
		return result;
	}
	
	public int size() {
		return entries.size();
	}
	
	/**
	 * Needs isReplacing, spineId and anchor; if one is missing, the error is printed and nothing
	 * is added. Example with capacity 3 and [A,B,C]: pushing D gives [B,C,D], and pushing D as a
	 * replacement gives [A,B,D]. A replacing push onto an empty stack just adds.
	 */
	public void push(final String bookId, final JSONObject incoming) {
		JSONObject entry = new JSONObject();
		try {
			Boolean isReplacing = incoming.getBoolean("isReplacing");
			entry.put("bookId", bookId);
			entry.put("spineId", incoming.getString("spineId"));
			entry.put("anchor", incoming.getString("anchor"));
			
			int oldLength = entries.size();
			
			if(oldLength == 0) {
				entries.add(entry);
			}
			else {
				if(!isReplacing && oldLength >= capacity) {
					entries.remove(0);
					oldLength--;
				}
				if(isReplacing) {
					entries.remove(oldLength-1);
				}
				entries.add(entry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void clear() {
		entries.clear();
		entries = new ArrayList<JSONObject>();
	}
}
