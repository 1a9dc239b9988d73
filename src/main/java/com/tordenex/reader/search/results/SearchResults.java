/*
 * Holds one query and its four result arrays, one per content category. A null array means that
 * category has not been searched for this query yet. Only the query survives Java serialization,
 * because the arrays are transient.
 */
package com.tordenex.reader.search.results;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults implements Serializable {
	
	private transient JSONArray booktext;
	private transient JSONArray enrichments;
	private transient JSONArray quiz;
	private transient JSONArray annotations;
	private String query = "";
	
	/**
	 * An empty array still counts as having results, because only null means not yet searched. An
	 * unknown category returns false.
	 */
	public Boolean hasResultsFor(String category){
		Boolean hasResults = false;

		if(category.equals("booktext"))
			hasResults = getBooktext() != null;
		else if(category.equals("enrichments"))
			hasResults = getEnrichments() != null;
		else if(category.equals("quiz"))
			hasResults = getQuiz()!= null;	
		else if(category.equals("annotations"))
			hasResults = getAnnotations() != null;
		
		return hasResults;
	}
	
	public void setBooktext(JSONArray results){
		booktext = results;
	}
	
	public JSONArray getBooktext(){
		return booktext;
	}

	public JSONArray getEnrichments(){
		return enrichments;
	}
	
	public JSONArray getQuiz(){
		return quiz;
	}
	
	public String getQuery(){
		return query;
	}
	
	public void setQuery(String q){
		query = q;
	}
	
	public void setEnrichments(JSONArray results){
		enrichments = results;
	}
	
	public void setQuiz(JSONArray results){
		quiz = results;
	}
	
	public JSONArray getAnnotations(){
		return annotations;
	}
	
	/**
	 * Builds a totals object with the length of each array, followed by the arrays themselves. It
	 * calls length() on all four arrays, so it expects every category to be set, as the "all"
	 * chain does.
	 */
	public JSONObject toJSON(){
		JSONObject json = new JSONObject();
		try {
			JSONObject jsonTotals = new JSONObject();
			jsonTotals.put("booktext", booktext.length());
			jsonTotals.put("enrichments", enrichments.length());
			jsonTotals.put("quiz", quiz.length());
			jsonTotals.put("annotations", annotations.length());
			
			json.put("totalResults", jsonTotals);
			json.put("booktext", booktext);
			json.put("enrichments", enrichments);
			json.put("quiz", quiz);
			json.put("annotations", annotations);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json; 
	}
	
	public void setAnnotations(JSONArray result) {
		annotations = result;
	}
}
