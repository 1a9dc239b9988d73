/*
 * Contract for the object that AnnotationInitCommand hands to its listener. It extends e with
 * queries for sync state, grouped books, single annotations and notes, and with calls that send,
 * load, update, save, remove and delete annotation data as org.json objects.
 */
package com.tordenex.reader.annotation.mediator;

import c.a.a.a.b.e;

import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.model.Book;
import com.tordenex.reader.annotation.AnnotationActivity;
import com.tordenex.reader.annotation.model.Annotation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AnnotationMediator extends e{
	public boolean isSynced();
	public ArrayList<Group> getBooks();
	public Annotation getAnnotation(String id);
	public ArrayList<Book> findNotes(String id);
	public void clearChapter(String id);
	public void refresh();
	public void attach(AnnotationActivity annotationActivity);
	public void sendAnnotation(String type, JSONObject data, String rangeSpanId);
	public void loadAnnotations(JSONObject ret, JSONArray annotationGroups);
	/**
	 * removeAnnotation is keyed by a type string, while deleteAnnotation takes an annotation id.
	 */
	public void removeAnnotation(String type);
	public void updateAnnotation(String type, JSONObject data, String rangeSpanId);
	public void saveAnnotation(JSONObject data);
	public void deleteAnnotation(String annotationId);
}
