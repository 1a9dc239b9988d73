/*
 * Holds a link from an annotation to a place in another book and exchanges it with JSON on top of
 * the base Annotation's fields. label, linkedBookId, linkedChapterTitle, linkedSpineId and
 * chapterId are required on load. linkedBookTitle and linkedTopicId are optional.
 */
package com.tordenex.reader.annotation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HyperlinkAnnotation extends Annotation
{

    private String label;
    private String linkedBookId;
    private String linkedBookTitle;
    private String linkedChapterTitle;
    private String linkedSpineId;
    private String linkedTopicId;
    private String chapterId;

    public HyperlinkAnnotation()
    {
        super();
    }

    @Override
    public void fromJson(JSONObject p_obj)
    {
        super.fromJson(p_obj);

        try
        {
            // Keys are read in order, and the first missing required key throws; the exception is
            // only logged. Every field after it, optional ones included, keeps its earlier value.
            // For example, a missing linkedBookId leaves the title, topic and the rest unread.
            label = p_obj.getString("label");
            linkedBookId = p_obj.getString("linkedBookId");
            if(p_obj.has("linkedBookTitle"))
                linkedBookTitle=p_obj.getString("linkedBookTitle");
            if(p_obj.has("linkedTopicId"))
                linkedTopicId=p_obj.getString("linkedTopicId");
            linkedChapterTitle = p_obj.getString("linkedChapterTitle");
            linkedSpineId = p_obj.getString("linkedSpineId");
            chapterId = p_obj.getString("chapterId");
            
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
            obj.put("linkedBookId", linkedBookId);
            // With org.json, putting a null value removes the key, so fields that were never
            // loaded are left out of the output rather than written as null.
            obj.put("linkedBookTitle", linkedBookTitle);

            obj.put("linkedChapterTitle", linkedChapterTitle);
            obj.put("linkedSpineId", linkedSpineId);
            obj.put("chapterId", chapterId);
            obj.put("linkedTopicId", linkedTopicId);
            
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

    public String getLinkedBookId()
    {
        return linkedBookId;
    }

    public String getLinkedBookTitle()
    {
        return linkedBookTitle;
    }

    public String getLinkedChapterTitle()
    {
        return linkedChapterTitle;
    }

    public String getLinkedTopicId()
    {
        return linkedTopicId;
    }

}
