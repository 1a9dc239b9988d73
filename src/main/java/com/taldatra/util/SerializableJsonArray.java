package com.taldatra.util;

import java.io.Serializable;

import org.json.JSONArray;

public class SerializableJsonArray extends JSONArray implements Serializable {

	private transient JSONArray source;
	
	public SerializableJsonArray(JSONArray source) {
		this.source = source;
	}

	public JSONArray getSource(){
		
		return source;
		
	}
	
}
