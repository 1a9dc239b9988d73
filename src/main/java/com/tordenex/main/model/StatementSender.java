/*
 * Sends analytics rows stored by DataManager to servers on background threads. Quiz rows are
 * posted per book to a test-attempts URL. xAPI rows go either through ApiClient or as a direct
 * HTTP POST with Basic authorization, depending on a boolean resource. init gets the store and
 * starts a flush, and recordEvent stores a row and starts both senders. A row is deleted from the
 * store only after the server accepts it, so failed rows stay for a later flush. Work that reads
 * resources or checks activation uses the context set by setContext; only sendXapiAsync checks it
 * for null.
 */
package com.tordenex.main.model;

import android.content.Context;
import android.util.Base64;

import app.events.NamedPayload;
import app.net.ApiClient;
import app.util.Analytics;

import com.taldatra.openpage.R;
import com.taldatra.util.ActivationChecker;
import com.taldatra.util.AppConstants2;
import com.tordenex.main.DataManager;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.facade.AppFacade;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class StatementSender extends c.a.a.a.c.e.a_2 implements c.a.a.a.b.j, Observer {

	/**
	 * Set when an xAPI send is requested while one is running. The running thread reads and clears
	 * it under the object's lock, then makes another pass.
	 */
	private Boolean pendingSync;
	private Thread syncThread;
	private Context context;
	private String endpoint;
	private Thread xapiThread;
	DataManager store;
	
	public StatementSender(String name) {
		super(name);
		endpoint = "";
		pendingSync = false;
	}

	/**
	 * Returns true only when the server accepts the statement. On the ApiClient path that means
	 * the reply contains a braced JSON object; on the direct path it means status 200 or 204.
	 * Other statuses, I/O errors and parse errors give false, and the row stays stored.
	 */
	private Boolean postStatement(String statement) {
		Boolean result = false;
		if (context.getResources().getBoolean(R.bool.op2_quiz_xapi_call)) {
			try {
				ApiClient apiClient = new ApiClient();
				String apiResult = apiClient.postBody(AppConstants2.quizXapiBasePathKey, statement, null);
				// Parsing checks that the response carries a JSON object.
				JSONObject resultObj = new JSONObject(apiResult.substring(apiResult.indexOf("{"), apiResult.lastIndexOf("}") + 1));
				// Reached only when a braced JSON object was found. A reply without braces throws
				// from substring and counts as a failure.
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}else{
			DefaultHttpClient httpClient = null;
			try {
				
			    // An empty endpoint falls back to AppConstants2.xapiBaseUrlKey and keeps that
			    // value, so later calls reuse it until setEndpoint replaces it.
			    if(endpoint.equals("")){
			    	endpoint = AppConstants2.xapiBaseUrlKey;
			    }
				httpClient = new DefaultHttpClient();
		 		HttpPost httpPost = new HttpPost( endpoint );
		 		String userPassword = AppConstants2.xapiUsernameKey + ":" + AppConstants2.xapiPasswordKey;
		 		// NO_WRAP keeps the Base64 text on one line, which a header value needs.
		 		String encodedAuthorization = Base64.encodeToString( userPassword.getBytes(), Base64.NO_WRAP );
		 		httpPost.setHeader( "Authorization", "Basic " + encodedAuthorization );
		 		httpPost.setHeader( "X-Experience-API-Version", "1.0.0" );
		 		httpPost.setHeader( "Content-Type", "application/json" );
		 		// A null statement is posted with no body.
		 		if( statement != null ) {
		 			ByteArrayEntity content = new ByteArrayEntity( statement.getBytes() );
		 			httpPost.setEntity( content );
		 		}
		 		HttpResponse httpResponse = httpClient.execute( httpPost );
		 		int statusCode = httpResponse.getStatusLine().getStatusCode();
		 		if( statusCode == 200 || statusCode == 204 )
		 			result = true;
		 	} catch( UnsupportedEncodingException e ) {
		 		e.printStackTrace();
		 		result = false;
		 	} catch( ClientProtocolException e ) {
		 		e.printStackTrace();
		 		result = false;
		 	} catch( IOException e ) {
		 		e.printStackTrace();
		 		result = false;
		 	} finally {
		 		// Shutting down in finally releases the connections after both success and
		 		// failure.
		 		if( httpClient != null ) {
		 			httpClient.getConnectionManager().shutdown();
		 		}
		 	}
		}
		
		return result;
	}
	
	/**
	 * Posts the rows in order and deletes each one by id on success. If the app is not activated,
	 * it returns at once and skips the pendingSync block; a later sendXapiAsync still starts a new
	 * thread, because the old one is no longer alive.
	 */
	private void sendXapiBatch(ArrayList<JSONObject> all) {

		try {
			int sz = all.size();
			for ( int i = 0 ; i < sz; i++ ) {
					
				if(!ActivationChecker.isActivated(context.getApplicationContext()) ) {
					return;
				}
				
				JSONObject job	= all.get(i);
				
				try {
					int id = job.getInt("id");
					if(postStatement(job.getString("data"))){
						store.deleteAnalyticsData(id);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			boolean again;
			// Reading and clearing pendingSync under the same lock that sendXapiAsync takes means
			// a request made during the batch leads to one more pass on this thread. Only this
			// thread clears xapiThread, and only when no further pass follows.
			synchronized (this) {
				again = pendingSync;
				pendingSync = false;
				if( !again && xapiThread == Thread.currentThread() ) {
					xapiThread = null;
				}
			}
			if( again ) {
				sendAllXapi();
			}

		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the stored list again on each pass, so rows added since the previous fetch are
	 * included.
	 */
	protected void sendAllXapi() {
		ArrayList<JSONObject> all = store.fetchAnalyticsList();
		if ( all.size() > 0 )
			sendXapiBatch(all);
	}
	
	@Override
	protected void init(final String proxyName) {
		// flushAll here starts sending rows left from earlier runs as soon as init runs.
		super.init(proxyName);
		store = DataManager.getInstance();
		AppFacade.getInstance();
		flushAll();
	}
	
	protected void submitAllQuiz() {
		ArrayList<JSONObject> all = store.fetchQuizAnalyticsList();
		if ( all.size() > 0 )
			submitQuizBatch(all);
	}
	
	public void setEndpoint(String endpoint){
		this.endpoint = endpoint;
	}
	
	public void sendXapiAsync() {
		if( context == null) {
			return;
		}

		// When the resource is false, requests are dropped and no pending flag is kept.
		if( context.getResources().getBoolean(R.bool.op2_isToSendXapiRequest)) {
			synchronized (this) {
			// A live thread gets the pending flag instead of a second thread, so requests made
			// during a send fold into one more pass.
			if( xapiThread != null && xapiThread.isAlive() )	{
				pendingSync = true;
				return;
			}
			
			xapiThread = new Thread() {
				public void run() {
					sendAllXapi();
				}
			};
			
			xapiThread.start();
			}
		}	
	}
	/**
	 * Performs quiz submission in async.
	 */
	public void submitQuizAsync() {
		// A call made while a submission thread runs returns at once. There is no pending flag here.
		if ( syncThread != null && syncThread.isAlive()) {
			return;
		}
		syncThread = new Thread() {
			public void run() {
				submitAllQuiz();
			}
		};
		
		if ( !syncThread.isAlive()) {
			syncThread.start();	
		}
	}
	
	/**
	 * Submits all the quiz and xapi events stored in the database to the server.
	 */
	public void flushAll()  {
		submitQuizAsync();
		sendXapiAsync();
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Saves an event to the local database and then attempts to submit
	 * all stored quiz and xapi events to the server.
	 * @param name event name
	 * @param data event data to be saved in database.
	 */
	public void recordEvent(String name, String data) {
		// The row is inserted before the senders start, so a new pass fetches it. If a quiz thread
		// is already running, this call returns at once, and the row waits for that thread's
		// follow-up pass or a later flush.
		store.insertAnalyticsData(name, data);
	
		submitQuizAsync();
		sendXapiAsync();
	}


	public void sendGaEvent(JSONObject payload) {
		// Missing category, action or label become "" through optString. eventValue defaults to 0,
		// and a value that getLong cannot read is printed and also leaves 0.
		if(context.getResources().getBoolean(R.bool.op2_isToSendGACallRequest)) {
			String category = payload.optString("eventCategory");
			String action = payload.optString("eventAction");
			String label = payload.optString("eventLabel");
			String bookId = "";
			if(payload.has("bookId")) {
				bookId = payload.optString("bookId");
			}
			long count = 0;
			try {
				if(payload.has("eventValue")) {
					count = payload.getLong("eventValue");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Analytics.sendEventWithValue(category, action, label, count, bookId);
		}
	}

	@Override
	public void update(Observable source, Object data) {
		// Only casts the payload; data that is not a NamedPayload throws ClassCastException here.
		NamedPayload notice = (NamedPayload) data;
	}

	/**
	 * This sends a batch of quiz data
	 * @param all: Contains quiz data
	 */
	private void submitQuizBatch(ArrayList<JSONObject> all) {

		try {
			int sz = all.size();
			boolean sent = false;
			
			ApiClient client = new ApiClient();
			for ( int i = 0 ; i < sz; i++ ) {
					
				if(!ActivationChecker.isActivated(context.getApplicationContext()) ) {
					return;
				}
				
				JSONObject job	= all.get(i);
				
				try {
					int id = job.getInt("id");
					String data = job.getString("data");
					JSONObject test = new JSONObject(data);
					String bookId = test.getString("bookId");
					String url = ApiUrls.getSubmitTestAttemptsUrl(bookId);
					// Example: data {"bookId":"b1"} is escaped Java-style and sent as
					// {"jsonData":"[{\"bookId\":\"b1\"}]"}.
					String jsonData = "{\"jsonData\":\"[" + StringUtils.escape(data) + "]\"}";
					String apiResult = client.postBody(url, jsonData, null);
					JSONObject fetchedJson = new JSONObject(apiResult.substring(apiResult.indexOf("{"), apiResult.lastIndexOf("}") + 1));
					Boolean success = fetchedJson.getBoolean("submitTestAttemptsResult");
					if(success){
						store.deleteAnalyticsData(id);
						sent = true;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}						
			
			// Fetches again and sends rows stored meanwhile in a new pass, as long as a pass gets
			// rows through.
			if (sent) submitAllQuiz();

		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
