/*
 * Parses a remediation payload, maps each section id to its book ISBN, and reports the download
 * status of each section whose book is in the library as an OP_SECTIONS_STATUS event through
 * OPReader. load must run first: it resets the state and fetches the library proxy, which parsing,
 * refreshing and getSectionLabel all use. The raw JSON and context id stay in a RemediationState
 * so the contents can be read again and the statuses refreshed.
 */
package com.tordenex.main.model;

import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.facade.AppFacade;


import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemediationModel extends c.a.a.a.c.e.a_2 implements c.a.a.a.b.j  {
	private RemediationState state;
	private c.a.a.a.c.b.a_2 services;
	private BookshelfManager library;
	
	public RemediationModel(String incomingName) {
		super(incomingName);
		state = new RemediationState();
		services = AppFacade.getInstance();
	}
	/**
	 * rawJson and contextId are stored before parsing, so they are kept even when the JSON does
	 * not parse. Walks data.contents[].sections[]. Every section gets an ISBN entry, but only
	 * sections whose book is found get a status entry. A notification is sent whenever
	 * data.contents exists, with an empty status array if no book matched.
	 */
	private void parseRemediation(final String incomingContext, final String incomingJSON) {
		state.rawJson = incomingJSON;
		state.contextId = incomingContext;
		
		try {
			JSONArray statuses = new JSONArray();
			JSONObject json = new JSONObject(incomingJSON);
			state.remediationId  = json.getString("remediationId");
			if(json.has("data")) {
				JSONObject req = json.getJSONObject("data");
				if (req.has("contents")) {
					JSONArray arr = req.getJSONArray("contents");
					for( int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						if (obj.has("sections")) {
							JSONArray secArr = obj.getJSONArray("sections");
							for(int j = 0; j< secArr.length(); j++) {
								JSONObject secItem = secArr.getJSONObject(j);
								String itemIsbn = secItem.getString("isbn");
								state.sectionIsbns.put(secItem.getString("sectionId"), itemIsbn);
								Book b = library.findBookByIsbn(itemIsbn);
								if(b != null) {
									// The book's download status goes through
									// AppUtils.mapConnectionType before it is stored and reported.
									int s = AppUtils.mapConnectionType(b.getDownloadStatus());
									state.sectionStatuses.put(secItem.getString("sectionId"), s);
									addSectionStatus(secItem.getString("sectionId"), s, statuses);
								}
							}
						}
					}
					notifyStatus(statuses);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-parses rawJson on every call and returns null when it does not parse or has no
	 * data.contents.
	 */
	public JSONArray getContents() {
		JSONArray result;
		try {
			result = new JSONObject(state.rawJson).getJSONObject("data").getJSONArray("contents");
		} catch (JSONException e) {
			e.printStackTrace();
			result  = null;
		}
		return result;
	}
	
	@Override
	protected void init(final String proxyName) {
		super.init(proxyName);
	}
	
	public String getRemediationId() {
		return state.remediationId;
	}
	
	/**
	 * Call only for sections that have a status entry; for any other section the map returns null,
	 * and unboxing that null throws NullPointerException.
	 */
	public int getSectionStatus(final String sectionId) {
		return state.sectionStatuses.get(sectionId);
	}
	
	/**
	 * Covers every section in sectionIsbns, including those skipped at parse; sections whose book
	 * is not in the library are skipped again.
	 */
	public void refreshSectionStatuses() {
		JSONArray statuses = new JSONArray();
		for(Map.Entry<String, String> entry : state.sectionIsbns.entrySet())
		{
		    System.out.println(entry.getKey() + " = " + entry.getValue());
		    Book b = library.findBookByIsbn(entry.getValue());
		    if (b != null) {
		    	int sectionStatus = AppUtils.mapConnectionType(b.getDownloadStatus());
		    	state.sectionStatuses.put(entry.getKey(), sectionStatus);
		    	addSectionStatus(entry.getKey(), sectionStatus, statuses);
		    }
		}
		notifyStatus(statuses);
	}
	
	/**
	 * Returns the section's book id. The section must be known and its book must be in the
	 * library, because b is used without a null check.
	 */
	public String getSectionLabel(final String sectionId) {
		String isbn = state.sectionIsbns.get(sectionId);
		Book b = library.findBookByIsbn(isbn);
		return b.getBookId();
	}
	
	@Override
	public void setSessionId(final String incomingKey) {
		this.sessionId = incomingKey;
	}
	
	/**
	 * Replacing the whole state keeps sections from an earlier load from lingering.
	 */
	public void load(final String incomingContext, final String incomingJSON) {
		state = new RemediationState();
		library = (BookshelfManager) services.getProxy("LIBRARY_PROXY");
		parseRemediation(incomingContext, incomingJSON);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		
	}
	
	/**
	 * Appends {section, downloadStatus} to the array that notifyStatus sends.
	 */
	private void addSectionStatus(final String sectionId, final int status, final JSONArray statuses) {
		JSONObject item = new JSONObject();
		try {
			item.put("section", sectionId);
			item.put("downloadStatus", status);
			statuses.put(item);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example payload: {"contextId":"c1","status":[{"section":"s1","downloadStatus":2}]}.
	 */
	private void notifyStatus(final JSONArray result) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("contextId", state.contextId);
			obj.put("status",result);
			OPReader.notifyObservers(OPReader.TYPE_MESSAGE, new OPEvent(OPReaderObserver.OP_SECTIONS_STATUS, obj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
