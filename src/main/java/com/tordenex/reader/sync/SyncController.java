package com.tordenex.reader.sync;

import app.util.StoragePaths;
import app.core.LoadingDialog;
import app.net.ApiClient;

import android.os.AsyncTask;
import android.util.Log;


import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.ReaderState;
import com.tordenex.main.DataManager;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.reader.annotation.model.AnnotationManager;
import com.tordenex.reader.webbridge.JsBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronizes annotations, bookmarks and groups with the server, and handles
 * native requests made from JavaScript, returning the responses to the JavaScript handlers.
 */
public final class SyncController extends c.a.a.a.c.e.a_2 implements c.a.a.a.b.j, Observer {
	/** Container for proxies and managers */
	private AppFacade proxyRegistry;
	/** Annotation manager helper class */
	private AnnotationManager annotationProxy;
	/** Book Manager (Controller) helper class */
	private BookshelfManager libraryProxy;
	/** Shared application settings */
	private DataManager settings;
	/** Currently opened book */
	private Book bookshelf;
	/** Describes annotations, bookmarks to sync */
	private JSONArray syncFilter;
	/** Stores the server response and merged local updates */
	private JSONObject syncResponse = null;


	/**
	 * Creates the sync controller with the given name.
	 */	
	public SyncController(String name)
	{
		super(name);
	}
	
	/**
	 * Perform one last intialization and prepare default objects to handle some specific tasks.
	 * @param name	Name of the module
	 */
	@Override
	protected void initialize(String name) {

		super.initialize(name);
		
		settings = DataManager.getInstance();
		proxyRegistry = AppFacade.getInstance();
	    libraryProxy = (BookshelfManager) proxyRegistry.retrieveProxy("LIBRARY_PROXY");
		bookshelf = libraryProxy.getCurrentBook();
		syncFilter = new JSONArray();
		syncFilter.put("annotations");
		syncFilter.put("bookmarks");
	}

	/**
	 * Returns the JSON encoded server response, modified with local data to be used to sync current data.
	 * @return	a JSON representation of data from the server, local or cached
	 */
	public JSONObject getSyncResponse()
	{
		return syncResponse;
	}
	
	/**
	 * Gets data for all of the bookshelf's groups subscribed to.
	 */
	public void fetchSubscribedGroups()
	{
		initAnnotationProxy();

		JSONArray groupIds = bookshelf.getGroupIds();
		String groupsCSV = "";
		
		for (int i = 0; i < groupIds.length(); i++) {
			try {
				groupsCSV += groupIds.getString(i) + ",";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (groupsCSV.length() > 0)
			groupsCSV = groupsCSV.substring(0, groupsCSV.length() - 1);
		
		fetchGroups(groupsCSV);
	}
	
	/**
	 * Asynchronously fetches the subscribed and unsubscribed groups from the server,
	 * merges them into the book's groups and then pushes the local changes.
	 * @param groups			one or more group IDs as a comma-separated value formatted string
	 */
	private void fetchGroups(String groups)
	{	
        new AsyncTask<Void, Void, Void>() {
            private JSONObject response = null;

			@Override
			protected Void doInBackground(Void... unused) {
				ApiClient client = new ApiClient();
	        	try {
	        		String path = ApiUrls.getBookGroupsUrl(ReaderState.currentBookId);
	        		String responseText;
	        		
	        		Map<String, String> map = new HashMap <String, String> ();
					map.put("bookVersion", bookshelf.getVersion());
	        		
	        		responseText = client.getWithHeaderMap(path + "?groups=" + groups, map);
        		
		        	response =  new JSONObject(responseText.substring(responseText.indexOf('{'), responseText.lastIndexOf('}') + 1));

	        	} catch (Exception e) {
	                e.printStackTrace();
	                response = null;
	                pushLocalChanges(null);
	            }
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(response != null) {
					boolean error = false;
					String errorCode = "";
					String errorMessage = "";
					
					if(response.has("error"))
					{
						error = true;
						errorCode = response.optString("error");
						errorMessage = response.optString("message");
					}
					
					if(error) {
						hideBusyIndicator();
						proxyRegistry.sendNotification("INITIALIZE_EXCEPTION_HANLDER", errorCode, errorMessage);
						return;
					}
					JSONArray unsubscribedGroups = new JSONArray();
					JSONArray subscribedGroups = new JSONArray();
					try {
						if(response.has("unsubscribedGroups"))
							unsubscribedGroups = response.getJSONArray("unsubscribedGroups");
						if(response.has("subscribedGroups"))
							subscribedGroups = response.getJSONArray("subscribedGroups");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(subscribedGroups.length() > 0 || unsubscribedGroups.length() > 0)
					{
						//merge with bookshelf.groups
			            String groups = mergeGroupLists(subscribedGroups, unsubscribedGroups);
			            bookshelf.parseGroups(groups, false);
					    settings.onPairReceived(ReaderState.currentBookId, bookshelf.getAllGroupsJson().toString());
					    proxyRegistry.sendNotification("updateGroups", response.toString());
					}
					
		            pushLocalChanges(unsubscribedGroups);
				}
				super.onPostExecute(result);
			
			}
  
        }.execute();
		
	}
	
	private void initAnnotationProxy() {
		annotationProxy = (AnnotationManager) proxyRegistry.retrieveProxy("ANNOTATION_PROXY");
	}

    /** Hides the loading dialog, if one is shown */
	private void hideBusyIndicator(){
		LoadingDialog dialog = LoadingDialog.getInstance();
		if(dialog!=null)
			dialog.hide();
	}
	
	/**
	 * Performs a full sync for this book and user, requesting all data since sync time 0.
	 */
	public void startFullSync()
	{
		initAnnotationProxy();
	
		JSONObject syncData = new JSONObject(); 
		try {
			syncData.put("lastSyncTime", "0");
			syncData.put("syncFilter", syncFilter);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		postSync(syncData, true);
	}
	
	/**
	 * Applies a sync response from the server: stores the last sync time and loads the
	 * annotations, bookmarks and deleted annotations it contains.
	 */
	public void applySyncResponse(JSONObject res)
	{
		 if(annotationProxy == null)
			 initAnnotationProxy();
		 syncResponse = new JSONObject();
		 JSONArray annotations, bookmarks, deletedAnnotations;
		//update settings
		try {
			String lastSyncTime = res.getString("lastSyncTime");
			libraryProxy.updateLastSyncTime(ReaderState.currentBookId, lastSyncTime);
			
			annotations = new JSONArray();
			bookmarks = new JSONArray();
			deletedAnnotations = new JSONArray();
			
			if(res.has("annotations")) {			
				annotations = res.getJSONArray("annotations");
				if(annotations.length() > 0) syncResponse.put("annotations", annotations);
				annotationProxy.loadAnnotations(annotations);
			}
		
			if(res.has("bookmarks")) {
				bookmarks = res.getJSONArray("bookmarks");
				syncResponse.put("bookmarks", bookmarks);
				libraryProxy.replaceBookmarks(bookmarks);
			}
			
			if(res.has("deletedAnnotations")) {
				deletedAnnotations = res.getJSONArray("deletedAnnotations");
				if(deletedAnnotations.length() > 0) syncResponse.put("deletedAnnotations", deletedAnnotations);
				annotationProxy.deleteAnnotations(deletedAnnotations);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Public API for JavaScript to make general requests, the data is sent as a payload to string containing a JSON encoded object.
	 * callbackId is used to forward the response to, response is the result of the request and is sent to the callback.
	 */
	public void sendNativeRequest(String payload, int callbackId)
	{
		final String tag = "onNativeResponse135".concat("" + callbackId);
		final String input = payload;
		
		new AsyncTask<Void, Void, Void>() {
			
			private String response = null;
			
	         @Override
	         protected Void doInBackground(Void... unused) {
	        	 response = sendRequest(input);        		
	        	 return null;
	         }

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if(response != null)
				{
					if (JsBridge.getInstance() != null) {
						JsBridge.getInstance().notifyJSObservers(tag, response);
					}
				}
			}
	    }.execute();	
	}
	
	/**
	 * Calls a custom HTTP service used to make calls from javascript to remote servers.
	 * @param request	JSON data describing the request (url, type, header, contentType, payload)
	 * @return	the response as a string, usually containing JSON, or an empty string
	 */
	private String sendRequest(String request) {
		String response = "";
        ApiClient client = new ApiClient();
		try {
			JSONObject req = new JSONObject(request);
			String url = req.getString("url");
			String type;
			if(req.has("type"))
				type = req.getString("type");
			else
				type = "GET";
							
			JSONObject header = req.optJSONObject("header");
			Map <String, String> headerMap = new HashMap<String, String>();
			String key;
			if(header != null)
			{
				@SuppressWarnings("unchecked")
				Iterator <String> keys = header.keys();
				while(keys.hasNext())
				{
					key = keys.next();
					headerMap.put(key, header.optString(key));
				}
			}
			
			String contentType = req.optString("contentType");
			String payload = req.optString("payload");
		
			if(type.toUpperCase().equals("POST")) 
        	{
				return client.postWithHeaders(url, payload, contentType, headerMap);
			} else if(type.toUpperCase().equals("GET")) {
				return client.getWithHeaderMap(url, headerMap);
			} else if(type.toUpperCase().equals("DELETE")) {
				return client.deleteWithBody(url, payload, contentType, headerMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}

	private void sendChanges(JSONArray annotations, JSONArray deletedAnnotations, JSONArray pendingAnnotationIds, JSONArray bookmarks, String lastSyncTime)
	{
		JSONObject syncData = new JSONObject();
		JSONObject realSyncData = new JSONObject();
		boolean isFirstLaunch = ReaderState.isFirstLaunch;
		
		try {
			syncData.put("lastSyncTime", lastSyncTime);
			syncData.put("syncFilter", syncFilter);
			
			if(annotations.length() > 0)
				syncData.put("annotations", annotations);

			if(deletedAnnotations.length() > 0)
				syncData.put("deletedAnnotations", deletedAnnotations);
			
			syncData.put("existingAnnotations", pendingAnnotationIds);
				
			if(libraryProxy.getDirty())
			{
				if(isFirstLaunch)
					syncData.put("bookmarks", bookmarks);
				else {
					ArrayList <JSONArray> annotations1 = libraryProxy.getAnnotationLists();
					bookmarks = annotations1.get(0);
					deletedAnnotations = annotations1.get(1);
					syncData.put("bookmarks", bookmarks);
					syncData.put("deletedBookmarks", deletedAnnotations);
				}
			}
			
			// in test mode the sync data is sent wrapped as a string
			if(ApiUrls.testMode)
			{
				realSyncData.put("syncData", syncData.toString());
				syncData = realSyncData;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			syncData = realSyncData;
		}
		
		postSync(syncData, false);
	}
	
	private void postSync(final JSONObject myData, final Boolean reloadData)
	{
        new AsyncTask<Void, Void, Void>() {
            private JSONObject response = null;

			@Override
			protected Void doInBackground(Void... unused) {
				ApiClient client = new ApiClient();
	        	String path;
	        	
	        	JSONObject syncData = myData;
	        	
	        	try {
	        		String responseText;
	        		
	        		path = StoragePaths.getInstance().getSaveSyncPath(ReaderState.currentBookId);
	        		
	        		File file = new File(path);
	        		
	        		// a saved sync response is used once instead of contacting the server
	        		if(file.exists())
	        		{
	        			responseText = AppUtils.getInstance().readFileText(path);
	        			file.delete();
	        		}
	        		else
	        		{
	        			path = ApiUrls.getBookSyncUrl(ReaderState.currentBookId);
	        			Map<String, String> map = new HashMap <String, String> ();
	    				map.put("bookVersion", bookshelf.getVersion());
	        			responseText = client.postWithHeaders(path, syncData.toString(), null, map);
	        		}
		        	
		        	response =  new JSONObject(responseText.substring(responseText.indexOf('{'), responseText.lastIndexOf('}') + 1));
	        		
	        	} catch (Exception e) {
	        		hideBusyIndicator();
	                e.printStackTrace();
	                response = null;
	            }
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(response != null) {
					boolean error = false;
					String errorCode = "";
					String errorMessage = "";
					
					if(response.has("error"))
					{
						error = true;
						errorCode = response.optString("error");
						errorMessage = response.optString("message");
					}
					
					if(error) {
						Log.d("JSLog", "got error--- remove busy cursor---");
						String err_code = "INITIALIZE_EXCEPTION_HANLDER";
						hideBusyIndicator();
						proxyRegistry.sendNotification(err_code, errorCode, errorMessage);
						return;
					}
					applySyncResponse(response);
					if(reloadData)
					{
						sendNotification("DATA_SYNCED");
					}
					else
					{
						hideBusyIndicator();
						sendNotification("SEND_SYNCED_DATA_TO_JS");
						if(ReaderFlags.isSearchEnabled)
							OPReader.notifyObservers(OPReader.TYPE_MESSAGE, new OPEvent(OPReaderObserver.OP_SYNC_SUCCESSFUL, "Sync Successfull"));
					}					
				}
				else
				{
					hideBusyIndicator();
					sendNotification("ERROR_IN_SYNC");
				}
				super.onPostExecute(result);
			
			}
  
        }.execute();
	}	
	
	public JSONObject putSyncField(String key, JSONArray value)
	{
		if(syncResponse == null)
			syncResponse = new JSONObject();
		try {
			syncResponse.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return syncResponse;
	}
	
	/**
	 * Begins the process of pushing local annotations and bookmarks to the server. 
	 * @param unsubscribedGroups array of groups the server reported the user is no longer a part of
	 */
	public void pushLocalChanges(JSONArray unsubscribedGroups)
	{
		JSONArray annotations;
		if(annotationProxy == null)
			initAnnotationProxy();

		annotations = annotationProxy.buildAnnotationArray();		
		//remove unsubscribed groups from the annotations
		if(unsubscribedGroups != null && unsubscribedGroups.length() > 0)
			annotations = removeUnsubscribedGroups(annotations, unsubscribedGroups);
		boolean isFirstLaunch = ReaderState.isFirstLaunch;
		JSONArray deletedAnnotations = annotationProxy.getDeletedIdsJson();
		JSONArray pendingAnnotationIds = annotationProxy.getPendingIdsJson();
		JSONArray bookmarks = new JSONArray();
		if(isFirstLaunch)
			bookmarks = libraryProxy.getDirtyBookmarks();
		String lastSyncTime = libraryProxy.getBookField(ReaderState.currentBookId);
		
		sendChanges(annotations, deletedAnnotations, pendingAnnotationIds, bookmarks, lastSyncTime);
	}
	
	protected String mergeGroupLists(JSONArray subscribedGroups, JSONArray removedGroups)
	{
		ArrayList <JSONObject> localGroups = bookshelf.getGroupJsonList();
		String groups_str;
		try {
			for(int i = 0; i < subscribedGroups.length(); i++) {
				localGroups.add((JSONObject) subscribedGroups.get(i));
			}
			
			for(int i = 0; i < removedGroups.length(); i++) {
				groups_str = removedGroups.getString(i);
				for(int j = 0; j < localGroups.size(); j++) {
					JSONObject group = localGroups.get(j);
					if(groups_str.equals(group.get("id"))) {
						localGroups.remove(group);
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return localGroups.toString();
	}
	
	/** Preprocesses the data before being uploaded to the server and removes sync data from unsubscribed groups */
	private JSONArray removeUnsubscribedGroups(JSONArray myAnnotations, JSONArray unsubscribedGroups)
	{
		JSONObject annotation;
		JSONArray groups;
		String groupId;

		for(int i = 0; i < unsubscribedGroups.length(); i++)
		{
			try {
				groupId = (String) unsubscribedGroups.get(i);
				for(int j = 0; j < myAnnotations.length(); j++) {
					annotation = (JSONObject) myAnnotations.getJSONObject(j);
					if(annotation.getBoolean("inSession"))
					{
						groups = (JSONArray) annotation.get("groups");
						removeGroup(groups, groupId);
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			
		}
		
		return myAnnotations;
		
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}
	
	private void removeGroup(JSONArray groups, String id2) {
		String id1 = "";
		for(int x = 0; x < groups.length(); x++) {
			try {
				id1 = (String) groups.get(x);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(id1.equals(id2)) {
				groups.remove(x);
				break;
			}
		}
	}

}
