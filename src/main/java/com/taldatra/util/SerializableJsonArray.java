/*
 * Wraps a JSONArray so that it can pass through Java serialization, with the wrapped array
 * available from getSource. The constructor leaves the superclass array empty, so callers must
 * read getSource rather than the wrapper's own elements. On deserialization the JSON text is
 * parsed into a new JSONArray, and a parse error surfaces as IOException.
 */
package com.taldatra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class SerializableJsonArray extends JSONArray implements Serializable {

	/**
	 * Transient because writeObject stores it as JSON text instead.
	 */
	private transient JSONArray source;
	
	public SerializableJsonArray(JSONArray source) {
		this.source = source;
	}

	public JSONArray getSource(){
		
		return source;
		
	}

	// JSONArray is not serializable, so the source travels as its JSON text.
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(source == null ? null : source.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String json = (String) in.readObject();
		try {
			source = json == null ? null : new JSONArray(json);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
	
}
