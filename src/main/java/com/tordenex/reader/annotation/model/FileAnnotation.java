/*
 * Extends Annotation with a label and a list of AnnotationFile entries parsed from the JSON
 * "files" array. When fromJson meets a file id already held, it updates that object in place, so
 * fields the new JSON omits, such as a download status set earlier, are kept. Files absent from
 * the new array are dropped. toJson adds the label and each file's toJson output to the base
 * fields.
 */
package com.tordenex.reader.annotation.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAnnotation extends Annotation {
    private String label = "";
    private ArrayList<AnnotationFile> files = new ArrayList<AnnotationFile>();
    
    /**
     * Builds a new list but looks each id up in the current one first. A JSONException ends
     * parsing and returns the files collected so far, so a payload with a label but no "files" key
     * empties the list.
     */
    private ArrayList<AnnotationFile> parseFiles(JSONObject data) {
        ArrayList<AnnotationFile> fileArray = new ArrayList<AnnotationFile>();
        try {
            JSONArray jFiles;
            jFiles = data.getJSONArray("files");
            int fileCount = jFiles.length();  
            for (int counter = 0; counter<fileCount;counter++) {
                JSONObject jFile = jFiles.getJSONObject(counter);
                
                AnnotationFile file = findFileById(jFile.getString("id"));
                if (file == null) {
                    file = new AnnotationFile();
                }
                file.readFromJson(jFile);
                fileArray.add(file);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileArray; 
    }
    @Override
    public void fromJson(JSONObject data) {
        super.fromJson(data);
        try {
            // label is required: without it the exception skips parseFiles and the previous files
            // list stays.
            label = data.getString("label");
            if (data.has("downloadStatus")) {
                int downloadStatus = data.getInt("downloadStatus");
            }
            files = parseFiles(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AnnotationFile findFileById(String id) {
        AnnotationFile found = null;
        int max = files.size();
        for (int a = 0;a<max;a++) {
            AnnotationFile file = files.get(a);
            if (id.equals(file.getId())) {
                found = file;
                break;
            }
        }
        return found;
    }

    /**
     * Removes only the first match; breaking right after the removal also stops the index loop
     * before it runs past the shortened list.
     */
    public void removeFileById(String id) {
        int max = files.size();
        for (int a = 0;a<max;a++) {
            AnnotationFile file = files.get(a);
            if (id.equals(file.getId())) {
                files.remove(a);
                break;
            }
        }
    }
    
    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        object = super.toJson();
        
        try {
            object.put("label", label);
            object.put("files", filesToJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
    public JSONArray filesToJson() {
        int max = files.size();
        JSONArray jArray = new JSONArray();
        for (int a = 0;a<max;a++) {
            AnnotationFile file = files.get(a);
            jArray.put(file.toJson());
        }
        return jArray;
    }
    public ArrayList<AnnotationFile> getFiles() {
        return files;
    }
    public String getLabel() {
         return label;
    }
}
