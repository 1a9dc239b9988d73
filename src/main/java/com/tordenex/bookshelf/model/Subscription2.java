/*
 * A serializable subscription record that converts to and from org.json objects. toJson writes the
 * core fields, and toJsonWithThirdPartyId adds the third-party id on top of that. populateFromJson
 * overwrites only the fields whose keys are present, so a partial object updates a partial record.
 * JSON errors are printed and swallowed, so a failed read or write leaves a partly filled result
 * rather than throwing.
 */
package com.tordenex.bookshelf.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription2 implements Serializable
{
	/**
	 * Text fields start as empty strings, so toJson writes "" for any value never populated
	 * instead of leaving the key out; thirdPartySubscriptionId alone starts null.
	 */
	private String type = "";
	private String subscriptionId = "";
	private String status = "";
	private String expiry = "";
	private String startDate= "";
	private String accessLevel="";
	private String thirdPartySubscriptionId;
	private Boolean sample = false;

	public String getAccessLevel()
	{
		return accessLevel;
	}

	public String getExpiry() {
		return expiry;
	}
	
	public String getSubscriptionId() {
		return subscriptionId;
	}
	public Boolean getSample() {
		return sample;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getStatus() {
		return status;
	}
	public String getThirdPartySubscriptionId()
	{
		return thirdPartySubscriptionId;
	}

	public String getType() {
		return type;
	}


	/**
	 * Writes id, type, status, expiry, startDate and isSample every time; accessLevel is added
	 * only when non-empty. On JSONException the partly filled object is still returned.
	 */
	public JSONObject toJson()
	{
		JSONObject object = new JSONObject();
		try {
			object.put("id", subscriptionId);
			object.put("type", type);
			object.put("status", status);
			object.put("expiry", expiry);
			object.put("startDate", startDate);
			object.put("isSample", sample);
			if(!accessLevel.equals(""))
				object.put("accessLevel", accessLevel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Starts from toJson and adds tpSubscriptionId only when a third-party id has been set, so the
	 * plain form never carries it.
	 */
	public JSONObject toJsonWithThirdPartyId()
	{
		JSONObject object = toJson();
		if(thirdPartySubscriptionId!=null)
		{
			try {
				object.put("tpSubscriptionId", thirdPartySubscriptionId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return object;
	}
	
	public void setStatus(String status)
	{
		this.status= status;
	}
	
	/**
	 * A tpSubscriptionId key in the JSON overrides the thirdPartyId2 argument. Keys are read in
	 * order, so if one lookup throws (for example isSample holding "x"), the fields before it stay
	 * updated and the ones after it, including the third-party id, are skipped.
	 */
	public void populateFromJson(JSONObject subscription, String thirdPartyId2) {
		try {
			if(subscription.has("tpSubscriptionId"))
				thirdPartyId2 = subscription.getString("tpSubscriptionId"); 
			if(subscription.has("id"))
			subscriptionId = subscription.getString("id");
			if(subscription.has("type"))
			type = subscription.getString("type");
			if(subscription.has("status"))
			status = subscription.getString("status");
			if(subscription.has("expiry"))
			expiry = subscription.getString("expiry");
			if(subscription.has("startDate"))
			startDate = subscription.getString("startDate");
			if(subscription.has("isSample"))
			sample = subscription.getBoolean("isSample");
			if(subscription.has("accessLevel"))
				accessLevel = subscription.getString("accessLevel");
			// When both the JSON key and the argument are null, any earlier third-party id is
			// kept.
			if(thirdPartyId2!=null)
				thirdPartySubscriptionId = thirdPartyId2;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
