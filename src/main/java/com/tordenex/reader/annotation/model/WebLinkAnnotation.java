/*
 * Adds a label and a URL to the base Annotation and copies both to and from JSON.
 */
package com.tordenex.reader.annotation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WebLinkAnnotation extends Annotation
{
    /**
     * Both fields stay null until fromJson finds them.
     */
    String label;
    String url;

    public WebLinkAnnotation()
    {
        super();
    }

    @Override
    public void fromJson(JSONObject p_obj)
    {
        super.fromJson(p_obj);

        try
        {
            // If label is missing, getString throws before url is read. Both fields then keep
            // their earlier values, and the error is only logged.
            label = p_obj.getString("label");
            url = p_obj.getString("url");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        obj = super.toJson();

        try
        {
            obj.put("label", label);
            obj.put("url", url);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return obj;
    }

    public String getLabel()
    {
        return label;
    }

    public String getUrl()
    {
        return url;
    }

}
