/*
 * Holds one group's id, title, type, code, owners and subscriber count, along with a pending flag
 * and an owner flag. parseJson fills these from a group JSON object and toJson writes them back.
 * The owner flag and the members list are set only by callers through their setters, and neither
 * is written out. Owners are held as a SerializableJsonArray and exposed as a plain JSONArray
 * through getSource.
 */
package com.tordenex.bookshelf.model;

import com.taldatra.util.SerializableJsonArray;
import com.tordenex.groups.GroupDetails;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable {
	private String id, title, lastModifiedTime;
	private String groupCode;
	private String groupType;
	private SerializableJsonArray owners;
	private int totalSubscribers;
	private boolean pendingStatus;
	private boolean owner;
	private ArrayList<GroupDetails> members;
	
	/**
	 * members starts as an empty list, so getMembers is non-null until setMembers replaces it.
	 */
	public Group() {
		members = new ArrayList<GroupDetails>();
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setPendingStatus(boolean pendingStatus) {
		this.pendingStatus = pendingStatus;
	}

	public String getId() {
		return id;
	}

	public JSONArray getOwners() {
		return owners.getSource();
	}

	public String getTitle() {
		return title;
	}

	public String getGroupType() {
		return groupType;
	}

	public boolean isPendingStatus() {
		return pendingStatus;
	}

	public boolean isOwner() {
		return owner;
	}

	/**
	 * groupCode and owners must have been set by parseJson before this runs. The code is written
	 * only when non-blank, and hasStatusPending only when true, so both keys may be absent.
	 */
	public JSONObject toJson() {
		JSONObject groupJson = new JSONObject();
		try {
			groupJson.put("id", id);
			groupJson.put("title", title);
			groupJson.put("groupType", groupType);
			groupJson.put("lastModifiedTime", lastModifiedTime);
			groupJson.put("owners", owners.getSource());
			groupJson.put("totalSubscribers", totalSubscribers);
			if (groupCode.trim().length() > 0) {
				groupJson.put("groupCode", groupCode);
			}
			if (pendingStatus) {
				groupJson.put("hasStatusPending", pendingStatus);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groupJson;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public ArrayList<GroupDetails> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<GroupDetails> members) {
		this.members = members;
	}

	public void setOwner(boolean owner) {
		this.owner = owner;
	}

	public void parseJson(JSONObject groupJson) {
		try {
			// id, title, groupType, owners and totalSubscribers are required, and a missing one
			// stops parsing there, leaving later fields as they were. A missing groupCode becomes
			// "" and a missing pending flag becomes false.
			id = groupJson.getString("id");
			title = groupJson.getString("title");
			groupType = groupJson.getString("groupType");
			lastModifiedTime = "";
			if (groupJson.has("lastModifiedTime")) {
				lastModifiedTime = groupJson.getString("lastModifiedTime");
			}
			JSONArray ownerJson = groupJson.getJSONArray("owners");

			owners = new SerializableJsonArray(ownerJson);
			totalSubscribers = groupJson.getInt("totalSubscribers");
			groupCode = groupJson.optString("groupCode");
			pendingStatus = groupJson.optBoolean("hasStatusPending");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
