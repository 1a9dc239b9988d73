/*
 * Holds one file attached to a file annotation: its id, name, size, download and source URLs, a
 * timestamp and a download status. readFromJson fills fields only for keys that are present.
 * toJson writes back just id, name, size and downloadUrl, so status, source URL and timestamp do
 * not pass through it. notifyChanged wraps a key and value in a NamedPayload and sends it to the
 * registered Observers.
 */
package com.tordenex.reader.annotation.model;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import app.events.NamedPayload;

public class AnnotationFile extends Observable implements Serializable {
    private String id = "";
    private String name = "";
    private int size = 0;
    private String downloadUrl = "";
    private String sourceUrl = "";
    private long timestamp = 0;
    /**
     * Set through readFromJson or setDownloadStatus; AnnotationManager writes 0 for files restored
     * from server data and 3 for files added locally, and later copies stored statuses in through
     * updateStatuses.
     */
    private int downloadStatus = 0;
    
    public long getTimestamp() {
        return timestamp;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }


    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public String getSourceUrl() {
        return sourceUrl;
    }
    public JSONObject toJson() {
        JSONObject file = new JSONObject();
        try {
            file.put("id", id);
            file.put("name", name);
            file.put("size", size);
            file.put("downloadUrl", downloadUrl);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        return file;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
    /**
     * Missing keys leave the current values untouched. A value that cannot be converted throws
     * JSONException, which stops the remaining keys from being read while the fields already
     * assigned keep their new values.
     */
    public void readFromJson(JSONObject data) {
        try {
            if (data.has("id")) {
                this.id = data.getString("id");
            }
            if (data.has("name")) {
                this.name = data.getString("name");
            }
            if (data.has("size")) {
                this.size = data.getInt("size");
            }
            if (data.has("downloadUrl")) {
                this.downloadUrl = data.getString("downloadUrl");
            }
            if (data.has("downloadStatus")) {
                this.downloadStatus = data.getInt("downloadStatus");
            }
            if (data.has("sourceUrl")) {
                this.sourceUrl = data.getString("sourceUrl");
            }
        } catch (JSONException jData) {
            jData.printStackTrace();
        }
    }
    public void notifyChanged(String key, Object value) {
        NamedPayload notification = new NamedPayload(key,value);
        // Observable delivers nothing unless the changed flag is set, so setChanged has to come
        // before notifyObservers.
        setChanged();
        notifyObservers(notification);
        clearChanged();
    }
}
