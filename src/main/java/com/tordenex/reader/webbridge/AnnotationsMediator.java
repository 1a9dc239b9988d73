package com.tordenex.reader.webbridge;

import mvc.framework.core.view.interfaces.Annotation;

import org.json.JSONObject;

public interface AnnotationsMediator extends Annotation {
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
