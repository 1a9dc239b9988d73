/*
 * Holds a signed-in user's identity fields, each starting as "" and set one at a time, and
 * serializes them with toJSON. Nothing is read back from JSON; the class only builds the outgoing
 * object, so setters must run before toJSON for their values to appear.
 */
package com.tordenex.main.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataModel {
	private String deviceId = "";
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String roleId = "";
	private String userId = "";
	private String sessionKey = "";
	private String pubCode = "";
	private String organizationCode = "";
	
	public String getDeviceId() {
		return deviceId;
	}
	public String getEmail() {
		return email;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getOrganizationCode() {
		return organizationCode;
	}
	public String getPubCode() {
		return pubCode;
	}
	public String getRoleId() {
		return roleId;
	}
	public String getSessionKey() {
		return sessionKey;
	}
	public String getUserId() {
		return userId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public void setOrganizationCode(String organizationCode) {
		this.organizationCode = organizationCode;
	}
	public void setPubCode(String pubCode) {
		this.pubCode = pubCode;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * Three fields go out under different keys: roleId as roleType, userId as userReference and
	 * sessionKey as tPSessionReferenceId. The rest keep their field names. A field set to null
	 * drops its key, because org.json's put removes a mapping whose value is null. Errors are
	 * caught and printed, so the method always returns a string, at worst holding the keys written
	 * so far.
	 */
	public String toJSON() {
		JSONObject cObj = new JSONObject();
		try {
			cObj.put("deviceId", this.deviceId);
			cObj.put("firstName", this.firstName);
			cObj.put("lastName", this.lastName);
			cObj.put("email", this.email);
			cObj.put("roleType", this.roleId);
			cObj.put("userReference", this.userId);
			cObj.put("tPSessionReferenceId", this.sessionKey);
			cObj.put("pubCode", this.pubCode);
			cObj.put("organizationCode", this.organizationCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cObj.toString();
	}
	
}
