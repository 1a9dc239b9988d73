/*
 * Adds highlight styling (cssClass) and the selected text to the base Annotation JSON. Both are
 * written only when non-null and non-empty, so an empty value drops out of the serialized form,
 * and AnnotationManager may strip either key again.
 */
package com.tordenex.reader.annotation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HighlightAnnotation extends Annotation {
    private String cssClass;
    private String selectedText;

    @Override
    public void fromJson(JSONObject data) {
        super.fromJson(data);
        try {
            // Absent keys leave the earlier values in place, so an update without them keeps the
            // old class and text.
            if (data.has("cssClass")) {
                cssClass = data.getString("cssClass");
            }
            if (data.has("selectedText")) {
                selectedText = data.getString("selectedText");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        object = super.toJson();
        try {
            if (cssClass != null && !cssClass.equals("")) {
                object.put("cssClass",cssClass);
            }
            if (selectedText != null && !selectedText.equals("") ) {
                object.put("selectedText",selectedText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public String getCssClass() {
        return cssClass;
    }
    public String getSelectedText() {
        return selectedText;
    }
}
