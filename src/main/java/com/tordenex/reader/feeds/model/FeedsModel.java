/*
 * Holds the feed's annotation list together with id lists (books, chapters, topics, filters,
 * pending, removed) and three view flags, and broadcasts changes to observers as NamedPayload
 * objects. setAnnotations announces "updatedData" and removeAnnotation announces
 * "deleteAnnotation"; the other setters change state without notifying. Getters return the stored
 * lists themselves, so a caller that modifies a returned list changes the model.
 */
package com.tordenex.reader.feeds.model;

import app.events.NamedPayload;

import com.tordenex.reader.annotation.model.Annotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;

public class FeedsModel extends Observable implements Serializable {
	private ArrayList<String> bookIds;
	private ArrayList<String> chapterIds;
	private ArrayList<String> topicIds;
	private ArrayList<String> filterIds = new ArrayList<>();;
	private ArrayList<Annotation> annotationList;
	private ArrayList<String> pendingIds = new ArrayList<>();
	private ArrayList<String> removedIds = new ArrayList<>();
	private boolean expanded = false;
	private boolean collapsed = false;
	private boolean multiSelect = false;

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public void setExpanded(boolean value) {
		expanded = value;
	}

	public void setCollapsed(boolean value) {
		collapsed = value;
	}

	public ArrayList<String> getPendingIds() {
		return pendingIds;
	}

	public void setAnnotations(ArrayList<Annotation> annotationList) {
		this.annotationList = annotationList;
		notifyChange("updatedData", null);
	}

	public void setFilterIds(ArrayList<String> ids) {
		filterIds = ids;
	}

	public ArrayList<String> getFilterIds() {
		return filterIds;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setRemovedIds(ArrayList<String> removedIds) {
		this.removedIds = removedIds;
	}

	public ArrayList<String> getRemovedIds() {
		return removedIds;
	}

	public void setPendingIds(ArrayList<String> pendingIds) {
		this.pendingIds = pendingIds;
	}

	public void setChapterIds(ArrayList<String> chapters) {
		this.chapterIds = chapters;
	}

	public ArrayList<String> getChapterIds() {
		return chapterIds;
	}

	public ArrayList<Annotation> getAnnotations() {
		return annotationList;
	}

	public void removeAnnotation(Annotation annotation) {
		// The annotation is removed and announced, with itself as payload, only when present.
		// contains and remove go by equals, and only the first of any duplicates is removed.
		if (annotationList.contains(annotation)) {
			annotationList.remove(annotation);
			notifyChange("deleteAnnotation", annotation);
		}
	}

	public void notifyChange(String notificationName, Object object) {
		NamedPayload namedPlayload = new NamedPayload(notificationName, object);
		// setChanged must come first because Observable.notifyObservers does nothing unless the
		// changed flag is set. Observers run synchronously on the caller's thread before this
		// method returns.
		setChanged();
		notifyObservers(namedPlayload);
		clearChanged();
	}

	public ArrayList<String> getBookIds() {
		return bookIds;
	}

	public void setBookIds(ArrayList<String> bookIds) {
		this.bookIds = bookIds;
	}

	public ArrayList<String> getTopicIds() {
		return topicIds;
	}

	public void setTopicIds(ArrayList<String> topics) {
		this.topicIds = topics;
	}
}
