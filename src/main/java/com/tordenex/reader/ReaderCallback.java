/*
 * Callback contract for the reader: messages, opening URLs, page readiness and updates, closing,
 * loading state, saved and sent annotations, and the title; it extends e.
 */
package com.tordenex.reader;

import c.a.a.a.b.e;

import org.json.JSONObject;

public interface ReaderCallback extends e {

	public void showMessage(String message);
	
	public void openUrl(String url) ;
	
	public void onPageReady() ;
	
	public void onClose() ;
	
	public void setLoading(boolean loading) ;
	
	public void onAnnotationSaved(JSONObject annotation) ;
	
	public void onPageUpdated();
	
	public void sendAnnotation(String type, JSONObject data, String action) ;

	public String getTitle() ;

}
