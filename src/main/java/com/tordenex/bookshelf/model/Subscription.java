/*
 * Holds one subscription record that parseJson reads from JSON and toJson writes back under the
 * same keys. Optional keys that are absent keep their defaults, which are "" for the strings, true
 * for active and -1 for order.
 */
package com.tordenex.bookshelf.model;

import app.util.Constants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class Subscription implements Serializable {
	
	/**
	 * These defaults are what toJson writes for any optional key the parsed JSON lacked.
	 */
	private String type = "", name = "", expiry = "", userId = "", status = "";
	private Boolean active = true;
	private int order = -1;
	
	public void setStatus(String status) {
		this.status = status;
	}

	public String getExpiry() {
		return expiry;
	}

	public int getOrder() {
		return order;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	/**
	 * active and order are written under the keys named by Constants.drmEnabledKey and
	 * Constants.maxBorrowsKey, matching how parseJson reads them back.
	 */
	public JSONObject toJson() {
		JSONObject subsJson = new JSONObject();
		try {
			subsJson.put("userId", userId);
			subsJson.put("type", type);
			subsJson.put("name", name);
			subsJson.put("expiry", expiry);
			subsJson.put("status", status);
			subsJson.put(Constants.drmEnabledKey, active);
			subsJson.put(Constants.maxBorrowsKey, order);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return subsJson;
	}
	public Boolean isActive() {
		return active;
	}

	public void parseJson(JSONObject subscription) {
		try {
			if (subscription.has("userId")) {
				userId = subscription.getString("userId");	
			}
			// type and expiry are required. A missing type stops parsing after userId, and a
			// missing expiry leaves status, active and order at their previous values.
			type = subscription.getString("type");
			if (subscription.has("name")) {
				name = subscription.getString("name");
			}
			expiry = subscription.getString("expiry");
			if (subscription.has("status")) {
				this.status = subscription.getString("status");
			}
			if (subscription.has(Constants.drmEnabledKey)) {
				active = subscription.getBoolean(Constants.drmEnabledKey);
			}
			if (subscription.has(Constants.maxBorrowsKey)) {
				order = subscription.getInt(Constants.maxBorrowsKey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
