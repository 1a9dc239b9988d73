/*
 * Holds one group's id, name and email, plus a role, a photo and pending/joined flags used for
 * display. parse fills only the first three from a JSON object, using optString so missing keys do
 * not throw. The role, photo and flags are set through their own setters.
 */
package com.tordenex.groups;

import org.json.JSONObject;

public class GroupDetails {
	private String id;
	private String name;
	private String email;
	
	private String role;
	private String photo;
	
	public String getEmail() {
		return email;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	public String getRole(){
		return role;
	}
	public String getPhoto(){
		return photo;
	}
	private boolean pending;
	private boolean joined;

	public boolean isPending() {
		return pending;
	}
	
	public void setRole(String role){
		this.role = role;
	}
	public void setPhoto(String photo){
		this.photo = photo;
	}
	public void parse(JSONObject object) {
		this.id = object.optString("id");
		this.name = object.optString("name");
		this.email = object.optString("email");
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}
	
	public void setJoined(boolean joined) {
		this.joined = joined;
	}

	public boolean isJoined() {
		return this.joined;
	}
}
