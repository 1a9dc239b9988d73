/*
 * Holds one bookmark's reading position and its dirty and deleted flags, and converts it to and
 * from a JSON object. toJson writes the position fields, a fixed "Bookmark" title and, unless
 * asked to skip them, the two flags. fromJson reads the same keys back into the fields.
 */
package app.bookmark;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements Serializable {
	private String spineId;
	private String id;
	private String chapterId;
	private String topicId;
	private Integer rangeIndex;
	private Integer rangyId;
	private String timeStamp;
	private JSONArray rangeSpanId;
	private Boolean dirty;
	private Boolean deleted;

	public Bookmark() {
		// Both flags start false, so isDirty and isDeleted return false for a fresh object, and
		// fromJson keeps these values when the JSON has no flag keys.
		deleted = dirty = false;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setDirty(Boolean status) {
		dirty = status;
	}

	public String getId() {

		return id;

	}

	public Boolean isDeleted() {
		return deleted;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setDeleted(Boolean status) {
		deleted = status;
	}

	public Boolean isDirty() {
		return dirty;
	}

	/**
	 * Passing true leaves isDirty and isDeleted out of the result. A JSONException is printed, and
	 * the object built up to that point is returned.
	 */
	public JSONObject toJson(Boolean skip) {
		JSONObject json = new JSONObject();

		try {
			json.put("id", id);
			json.put("chapterId", chapterId);
			json.put("spineId", spineId);
			json.put("topicId", topicId);
			json.put("rangeIndex", rangeIndex);
			json.put("rangyId", rangyId);
			json.put("rangeSpanId", rangeSpanId);
			json.put("title", "Bookmark");
			json.put("timeStamp", timeStamp);

			if (skip == true) {

			} else {
				json.put("isDirty", dirty);
				json.put("isDeleted", deleted);

			}

		} catch (JSONException e) {

			e.printStackTrace();
		}
		return json;

	}

	public void fromJson(JSONObject json) {

		try {
			// id is reset to empty first, so a JSON without an id does not keep the previous
			// value.
			id = "";

			if(json.has("id"))
			{
				
				id =json.getString("id") ;
			}
			// These reads throw when a key is missing. The exception is caught below, so every
			// field after the missing key keeps its old value.
			chapterId = json.getString("chapterId");
			spineId = json.getString("spineId");
			topicId = json.getString("topicId");
			rangeIndex = json.getInt("rangeIndex");
			if (json.has("rangyId"))

			{
				
			}
			if (json.has("rangeSpanId")) {

			}

			if (json.has("isDirty")) {
				dirty = json.getBoolean("isDirty");
			}
			if (json.has("isDeleted")) {
				deleted = json.getBoolean("isDeleted");
			}

			// timeStamp is read last, so it stays unchanged whenever any earlier required key is
			// missing.
			timeStamp = json.getString("timeStamp");

		} catch (JSONException e) {

			e.printStackTrace();

		}

	}

}
