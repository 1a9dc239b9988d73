/*
 * Adds a free-text note to the base Annotation and carries it through JSON under the key noteText.
 */
package com.tordenex.reader.annotation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteAnnotation extends Annotation
{

    private String noteText = "";

    public NoteAnnotation()
    {
        super();
    }

    @Override
    public void fromJson(JSONObject p_obj)
    {

        super.fromJson(p_obj);

        // optString falls back to the empty string when the key is absent, so this load never
        // throws and an absent key never leaves noteText null.
        noteText = p_obj.optString("noteText", "");
    }

    @Override
    public JSONObject toJson()
    {

        JSONObject obj = new JSONObject();
        obj = super.toJson();

        try
        {
            obj.put("noteText", noteText);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return obj;
    }

    public String getNoteText()
    {
        return noteText;
    }
}
