/*
 * WebView that swaps in an AnnotationActionModeCallback whenever an action mode is started or a
 * callback is requested, and forwards each annotation-type selection to registered Observers as a
 * NamedPayload named "ANNOTATION_MENU_CLICKED". The newest callback is kept in annotationMenu so
 * it can be finished on dismissal or destroy, or flagged on configuration change. The observable
 * is created only by addObserver, so notification relies on addObserver having been called first.
 */
package com.tordenex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.webkit.WebView;


import com.tordenex.reader.menu.AnnotationActionModeCallback;

import java.util.Observable;
import java.util.Observer;

/**
 * WebView that shows the annotation action menu and reports menu clicks to its observers.
 */
public class ExtendedWebView extends WebView {
	private AnnotationActionModeCallback annotationMenu;

	/**
	 * Redeclares setChanged and clearChanged as public because they are protected in
	 * java.util.Observable, and the enclosing view needs them: notifyObservers delivers nothing
	 * unless the changed flag is set.
	 */
	class MessageObservable extends Observable {

		@Override
		public void setChanged() {
			super.setChanged();
		}

		@Override
		public void clearChanged() {
			super.clearChanged();
		}
	}

	private MessageObservable observable;

	public ExtendedWebView(Context context) {
		super(context);
	}

	public ExtendedWebView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	public ExtendedWebView(Context context, AttributeSet attributes, int style) {
		super(context, attributes, style);
	}

	/**
	 * Creates the observable on first registration; later observers join the same instance.
	 */
	public void addObserver(Observer observer) {
		if (observable == null) {
			observable = new MessageObservable();
		}
		observable.addObserver(observer);
	}

	/**
	 * Sets the changed flag before notifying, because Observable skips delivery when the flag is
	 * clear.
	 */
	private void notifyAnnotationEvent(String type, Object data) {

		// wrap the event name and its data
		app.events.NamedPayload payload = new app.events.NamedPayload(type, data);

		// mark change and notify listeners
		observable.setChanged();
		observable.notifyObservers(payload);
		observable.clearChanged();

	}

	/**
	 * Ignores the callback passed in, so the platform's own selection menu never appears; only the
	 * annotation menu is shown.
	 */
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		ActionMode.Callback customCallback = new AnnotationActionModeCallback(this.getContext()) {
			@Override
			public void onAnnotationTypeSelected(String type) {
				notifyAnnotationEvent("ANNOTATION_MENU_CLICKED", type);

			}

		};

		annotationMenu = (AnnotationActionModeCallback) customCallback;

		return super.startActionMode(customCallback);
	}

	/**
	 * Builds the same kind of annotation callback without starting an action mode, and replaces
	 * annotationMenu so dismissAnnotationMenu acts on this one.
	 */
	public ActionMode.Callback getCallback() {
		ActionMode.Callback callback = new AnnotationActionModeCallback(this.getContext()) {
			@Override
			public void onAnnotationTypeSelected(String type) {
				notifyAnnotationEvent("ANNOTATION_MENU_CLICKED", type);

			}
		};
		annotationMenu = (AnnotationActionModeCallback) callback;
		return callback;
	}

	public void dismissAnnotationMenu() {
		if (annotationMenu != null) {
			annotationMenu.finishActionMode();
		}
	}

	/**
	 * Sets suppressDoneEvent before the WebView handles the change, so the callback can tell a
	 * rotation-driven end of the menu from a user dismissal.
	 */
	@Override
	protected void onConfigurationChanged(Configuration paramConfiguration) {
		if (annotationMenu != null) {
			annotationMenu.suppressDoneEvent = true;
		}
		super.onConfigurationChanged(paramConfiguration);
	}

	/**
	 * Finishes the open menu and drops the reference before the WebView itself is torn down.
	 */
	@Override
	public void destroy() {
		if (annotationMenu != null) {
			annotationMenu.finishActionMode();
			annotationMenu = null;
		}
		super.destroy();
	}
}
