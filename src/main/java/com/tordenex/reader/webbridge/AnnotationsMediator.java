/*
 * Declares the annotation callbacks a reader bridge hands work to: showing annotation text or
 * menus, loading annotations, and receiving saved, edited, removed, updated or settings data as
 * JSON objects or raw strings.
 */
package com.tordenex.reader.webbridge;


import org.json.JSONObject;

public interface AnnotationsMediator extends c.a.a.a.b.e {
    void showAnnotationText(String str);
    void showAnnotationMenu(String str);

    void loadAnnotations(String publicationId);
    void onAnnotationSaved(JSONObject data);
    void handleAnnotationData(JSONObject data);
    void handleAnnotationString(String data);
    void onPageReady();
    void updateAnnotationSettings(JSONObject data);
    void editAnnotation(JSONObject data);
    void removeAnnotation(JSONObject data);
    void handleAnnotationUpdate(String data);

}
