/*
 * Holds one annotation's position, type, owner and state flags, and converts to and from org.json
 * objects. fromJson reads only keys that are present, so absent keys keep earlier values, and
 * toJson writes a subset of the fields. publish sends a named payload to any registered Observers.
 */
package com.tordenex.reader.annotation.model;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Annotation extends Observable implements Serializable {

	private String annotationId;
	/**
	 * Starts as an empty string rather than null, and fromJson only replaces it with a non-null
	 * string, so toJson always writes a chapterId key.
	 */
	private String chapterId = "";
	private String spineId;
	private Integer startRange;
	private Integer endRange;
	private String type;
	private String topicId;
	private String owner;
	private String lastModifiedTime;
	private String rangeSpanId;
	/**
	 * The only flag with a default: getDeleted returns false until set, while isInSession, isDirty
	 * and isHighlighted return null, which throws if unboxed to boolean.
	 */
	private Boolean deleted = false;
	private Boolean inSession;
	private Boolean dirty;
	private Boolean highlighted;
	private String text;
	/**
	 * Left out of Java serialization, so a deserialized copy has null groups until setGroups or
	 * fromJson supplies them.
	 */
	private transient JSONArray groups;
	private int index = -1;
	private String location;
	private String note;
	
	public void setIndex(int index) {
		this.index = index;
	}

	public void setHighlighted(Boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getEndRange() {
		return endRange;
	}

	public JSONArray getGroups() {
		return groups;
	}

	public String getAnnotationId() {
		return annotationId;
	}

	public Boolean isInSession() {
		return inSession;
	}

	public Boolean getDeleted(){
		return deleted;
	}
	
	public String getLastModified(){
		return lastModifiedTime;
	}
	
	public String getOwner(){
		return owner;
	}
	
	public String getLocation() {
		return location;
	}

	public String getSpineId() {
		return spineId;
	}

	public int getIndex() {
		return index;
	}

	public Integer getStartRange() {
		return startRange;
	}


	public String getTopicId() {
		return topicId;
	}

	public String getTopic() {
		return topicId;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public Boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Null fields drop out because JSONObject.put removes a key given null; note, text, location,
	 * index, highlighted, deleted and dirty are never written.
	 */
	public JSONObject toJson() {

		JSONObject json = new JSONObject();
		try {
			json.put("id", annotationId);
			json.put("chapterId", chapterId);
			json.put("spineId", spineId);
			json.put("topicId", topicId);
			json.put("rangeSpanId", rangeSpanId);
			json.put("endRange", endRange);
			json.put("startRange", startRange);
		    json.put("type", type);
	        json.put("owner", owner);
	        json.put("groups", groups);
			json.put("lastModifiedTime", lastModifiedTime);
			json.put("inSession", inSession);
			
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return json;

	}

	public String getChapterId() {

		return chapterId;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	public  Boolean isDirty() {
		return dirty;
	}
	
	public void setGroups(JSONArray groups) {
		this.groups = groups;
	}

	public String getNote() {
		return note;
	}

	/**
	 * Only id is required: if it is missing, the exception is printed and nothing changes. A
	 * wrong-typed later key stops parsing there, keeping fields read before it;
	 * {"id":"a1","startRange":3} sets just those two.
	 */
	public void fromJson(JSONObject json) {

		try {

			this.annotationId = json.getString("id");

			if (json.has("endRange"))
				this.endRange = json.getInt("endRange");

			if (json.has("chapterId"))
				this.chapterId = json.getString("chapterId");

			if (json.has("spineId"))
				this.spineId = json.getString("spineId");

			if (json.has("startRange"))
				this.startRange = json.getInt("startRange");

			if (json.has("topicId"))
				this.topicId = json.getString("topicId");

			if (json.has("type"))
				this.type = json.getString("type");

			if (json.has("inSession"))
				this.inSession = json.getBoolean("inSession");

			if (json.has("isDirty"))
				this.dirty = json.getBoolean("isDirty");
			if(json.has("groups"))
				this.groups = json.getJSONArray("groups");
			if(json.has("userId"))
				json.getString("userId");
			if(json.has("owner"))
				this.owner = json.getString("owner");
			if(json.has("lastModifiedTime"))
		        this.lastModifiedTime = json.getString("lastModifiedTime");
			if(json.has("deleted"))
				this.deleted = json.getBoolean("deleted");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * setChanged must come first because notifyObservers sends nothing unless the changed flag is
	 * set; each observer's update receives the NamedPayload as its argument.
	 */
	public void publish(String type, Object object) {
		app.events.NamedPayload ev = new app.events.NamedPayload(type, object);
		setChanged();
		this.notifyObservers(ev);
		this.clearChanged();
	}


}
