/*
 * Keeps an audio annotation's details, plus its download and playback state, on top of the base
 * Annotation. Observer registration and publishing go through an inner Observable. fromJson and
 * toJson exchange label, size, length, audioId and downloadUrl, and fromJson also reads
 * downloadStatus. Timestamp, progress, downloaded, paused and playback position exist only in
 * memory.
 */
package com.tordenex.reader.annotation.model;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioAnnotation extends Annotation
{

    /**
     * length and size stay 0 when the loaded JSON lacks those keys.
     */
    private int length = 0;
    private int size = 0;
    private String label = "";
    private String audioId = "";
    private String downloadUrl = "";
    private int downloadStatus = 0;
    private long timestamp = 0;
    /**
     * This is a Boolean rather than a boolean, so setDownloaded can store null and getDownloaded
     * then returns null.
     */
    private Boolean downloaded = false;
    private int progress = 0;
    private boolean paused = false;
    private int playbackPosition = 0;

    /**
     * addObserver, deleteObserver and publish all go through this helper, so observers registered
     * here are notified only by publish.
     */
    private ObservableHelper observable=new ObservableHelper();


    public AudioAnnotation()
    {
        super();
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    public int getPlaybackPosition()
    {
        return playbackPosition;
    }

    public void setPlaybackPosition(int position)
    {
        playbackPosition = position;
    }

    @Override
    public void fromJson(JSONObject p_obj)
    {

        super.fromJson(p_obj);
        try
        {
            // label is the one required key. If it is missing, getString throws and the catch
            // below only logs it. No later field is read, so the optional fields, downloaded and
            // progress keep their previous values.
            label = p_obj.getString("label");
            if(p_obj.has("size"))
                size = p_obj.getInt("size");
            if(p_obj.has("length"))
                length = p_obj.getInt("length");
            if(p_obj.has("audioId"))
                audioId = p_obj.getString("audioId");
            if(p_obj.has("downloadUrl"))
                downloadUrl = p_obj.getString("downloadUrl");
            if(p_obj.has("downloadStatus"))
                downloadStatus=p_obj.getInt("downloadStatus");
            // Each successful load resets the download flag and progress, whatever state the
            // object had before.
            downloaded=false;
            progress=0;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public JSONObject toJson() {

        JSONObject obj = new JSONObject();
        // The keys below are written onto the base class's object, so they sit beside the base
        // fields.
        obj = super.toJson();

        try {
            obj.put("label", label);
            obj.put("length", length);
            obj.put("size", size);
            obj.put("audioId", audioId);
            // downloadStatus is not written, so a fresh object loaded from this output keeps
            // status 0.
            obj.put("downloadUrl",downloadUrl);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    public String getAudioId()
    {
        return audioId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getDownloadStatus()
    {
        return downloadStatus;
    }

    public String getLabel()
    {
        return label;
    }

    public int getProgress()
    {
        return progress;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    public void setProgress(int p_progress)
    {
        progress = p_progress;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDownloadStatus(int downloadStatus)
    {
        this.downloadStatus = downloadStatus;
    }

    public void setDownloaded(Boolean downloaded)
    {
        this.downloaded = downloaded;
    }

    public Boolean getDownloaded()
    {
        return downloaded;
    }

    @Override
    public void addObserver(Observer p_observer)
    {
        observable.addObserver(p_observer);
    }

    @Override
    public synchronized void deleteObserver(Observer p_observer)
    {
        observable.deleteObserver(p_observer);
    }

    @Override
    public void publish(String p_name, Object p_body)
    {
        // The event name and its body are bundled so observers receive both in one argument.
        app.events.NamedPayload payload = new app.events.NamedPayload(p_name,p_body);
        // java.util.Observable.notifyObservers does nothing unless the changed flag is set, so the
        // flag is raised first.
        observable.setChanged();
        observable.notifyObservers(payload);
        observable.clearChanged();
    }

    // Makes Observable's protected setChanged/clearChanged callable from the outer class.
    class ObservableHelper extends Observable implements Serializable
    {
        public void setChanged()
        {
            super.setChanged();
        }

        public void clearChanged()
        {
            super.clearChanged();
        }
    }

}
