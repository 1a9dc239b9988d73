/*
 * Loads one group's members and sends invite and edit requests for it through AsyncTasks.
 * fetchMembers passes the reply through processResponse to processMembers, which builds a
 * GroupDetails list (owners, then invited members, then subscribers), sets it and the title on
 * group, and calls S. setGroup must run first, and setBookshelf as well for invites. Otherwise
 * doInBackground returns null and nothing follows. Error replies go through handleError, which
 * hides any LoadingDialog and reports the code and message to manager.
 */
package com.tordenex.groups.proxy;

import app.util.StoragePaths;
import app.net.ApiClient;
import app.core.LoadingDialog;

import c.a.a.a.b.j;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.groups.GroupDetails;
import com.tordenex.main.DataManager;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.UserProxy;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMembers extends c.a.a.a.c.e.a_2 implements j, Observer {

	private Group group;
	private Book bookshelf;
	private c.a.a.a.c.b.a_2 manager;

	public GroupMembers(String proxyName) {
		super(proxyName);
	}

	@Override
	protected void T(String proxyName) {
		// Only manager is kept. The other two getInstance results are discarded.
		super.T(proxyName);
		manager = AppFacade.getInstance();
		StoragePaths.getInstance();
		DataManager.getInstance();
	}

	/**
	 * Catches any Exception, not only JSONException, so a failure inside processMembers also
	 * yields false, and S is then not called.
	 */
	protected boolean processResponse(String jsonString) {
		if (isJsonString(jsonString)) {
			JSONObject json = null;
			try {
				json = new JSONObject(jsonString);
				if (!handleError(json)) {
					processMembers(json);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Stricter than the check in GroupManager: only objects pass. endsWith is applied to the
	 * untrimmed string, so a reply with a trailing newline returns false.
	 */
	protected boolean isJsonString(String jsonString) {
		return (jsonString != null && jsonString.trim().length() > 0 && jsonString
				.startsWith("{") && jsonString.endsWith("}")) ? true : false;
	}

	/**
	 * The list is cleared and rebuilt on each fetch, so repeated fetches do not duplicate members.
	 * Each entry's photo is set to the key name it came from.
	 */
	private void processMembers(JSONObject json) {
		ArrayList<GroupDetails> groupDetails = new ArrayList<GroupDetails>();
		addOwners(json, groupDetails);
		addInvitedMembers(json, groupDetails);
		addSubscribers(json, groupDetails);
		group.setMembers(groupDetails);
		group.setTitle(json.optString("title"));
		S("ALL_GROUP_MEMBERS_FETCHED");
	}
	
	private void addSubscribers(JSONObject json, ArrayList<GroupDetails> groupDetails) {
		// A missing key skips the section. A bad entry stops the loop, but entries already added
		// stay.
		if (!json.has("subscribers")) return;
		try {
			JSONArray memberJSONs = json.getJSONArray("subscribers");
			for (int index = 0; index < memberJSONs.length(); index ++) {
				JSONObject jsonTemp = (JSONObject)memberJSONs.get(index);
				GroupDetails detailsTemp = new GroupDetails();
				detailsTemp.parse(jsonTemp);
				detailsTemp.setRole("joined");
				detailsTemp.setPhoto("subscribers");
				groupDetails.add(detailsTemp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	private void addInvitedMembers(JSONObject json, ArrayList<GroupDetails> groupDetails) {
		if (!json.has("invitedMembers")) return;
		try {
			JSONArray memberJSONs = json.getJSONArray("invitedMembers");
			for (int index = 0; index < memberJSONs.length(); index ++) {
				JSONObject jsonTemp = (JSONObject)memberJSONs.get(index);
				GroupDetails detailsTemp = new GroupDetails();
				detailsTemp.parse(jsonTemp);
				// getBoolean throws when "rejected" is missing. That ends the invited section at
				// that entry.
				boolean rejected = jsonTemp.getBoolean("rejected");
				if (rejected == true) {
					detailsTemp.setRole("rejected");
				} else {
					detailsTemp.setRole("pending");
				}
				detailsTemp.setPhoto("invitedMembers");
				groupDetails.add(detailsTemp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	// The signed-in user is listed first among the owners
	private void addOwners(JSONObject json, ArrayList<GroupDetails> groupDetails) {
		if (!json.has("owners")) return;
		// Looks up the user proxy through manager.j. The current user's id decides ordering below.
		UserProxy userProxy = (UserProxy) manager.j("USER_PROXY");
		String userId = userProxy.getUserInfo().getId();
		
		try {
			JSONArray ownerJSONs = json.getJSONArray("owners");
			for (int index = 0; index < ownerJSONs.length(); index ++) {
				JSONObject jsonTemp = (JSONObject)ownerJSONs.get(index);
				GroupDetails detailsTemp = new GroupDetails();
				detailsTemp.parse(jsonTemp);
				detailsTemp.setRole("joined");
				detailsTemp.setPhoto("owners");
				// Owners go into an empty list, so index 0 is the head. For example, owners A,
				// current user, B become current user, A, B.
				if (detailsTemp.getId().equals(userId)) {
					groupDetails.add(0, detailsTemp);
				} else {
					groupDetails.add(detailsTemp);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	public void setBookshelf(Book bookshelf) {
		this.bookshelf = bookshelf;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}
		
	/**
	 * Returns true whenever an "error" key exists, after hiding the dialog and reporting. getInt
	 * can still throw on a non-numeric value.
	 */
	private boolean handleError(JSONObject json) throws JSONException {
		 if (json.has("error")) {
			 if (LoadingDialog.getInstance() != null) 
				 LoadingDialog.getInstance().hide();
			 int errorCode = json.getInt("error");
			 String message = json.optString("message");
			 manager.a("INITIALIZE_EXCEPTION_HANLDER", errorCode, message);
			 return true;
		 }
		 return false;
	}
	
	public void fetchMembers() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				processResponse(result);
			}

			@Override
			protected String doInBackground(Void... params) {
				if (group == null) return null;
				String fetchUrl = ApiUrls.getGroupUrl(group.getId());
				ApiClient client = new ApiClient();
				return client.get(fetchUrl);
			}
		};
		task.execute();
	}

	/**
	 * Passes one of two event names to S, depending on the error check. A null or non-object reply
	 * calls neither.
	 */
	public void sendInvites(final ArrayList<String> emails) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);
				if (isJsonString(response)) {
					JSONObject jsonResponse;
					try {
						jsonResponse = new JSONObject(response);
						if (!handleError(jsonResponse)) {
							S("SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS");
						} else {
							S("MY_GROUP_EDIT_INVITE_SERVER_ERRORS");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				if (bookshelf == null || group == null) return null;
				String inviteUrl = ApiUrls.getInviteGroupUrl(bookshelf.getBookId(), group.getId());
				String inviteBody = buildInviteJson(emails);
				ApiClient client = new ApiClient();
				return client.postBody(inviteUrl, inviteBody, null);
			}
			
		};
		task.execute();
	}
	
	/**
	 * Produces {"userEmails":[...]} with the addresses in list order.
	 */
	private String buildInviteJson(ArrayList<String> emails) {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray(emails);
		try {
			jsonObject.put("userEmails", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	
	/**
	 * Maps the arguments to keys: name to "title", deleteuser to "deletedUsers" and deleteinvite
	 * to "deletedInvites". lastModifiedTime is sent exactly as given.
	 */
	private String buildEditGroupJson(String name, 
			ArrayList<String> owners, ArrayList<String> subscribers,
			ArrayList<String> deleteuser, ArrayList<String> deleteinvite, String lastModifiedTime) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("title", name);
			JSONArray ownerArray = new JSONArray(owners);
			jsonObject.put("owners", ownerArray);
			JSONArray subscribersArray = new JSONArray(subscribers);
			jsonObject.put("subscribers", subscribersArray);
			JSONArray deleteuserArray = new JSONArray(deleteuser);
			jsonObject.put("deletedUsers", deleteuserArray);
			JSONArray deleteinviteArray = new JSONArray(deleteinvite);
			jsonObject.put("deletedInvites", deleteinviteArray);
			jsonObject.put("lastModifiedTime", lastModifiedTime);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	
	/**
	 * Sends a PUT to the group URL. Replies are reported the same way as in sendInvites, but with
	 * edit event names.
	 */
	public void editGroup(final String name,
			final ArrayList<String> owners, final ArrayList<String> subscribers,
			final ArrayList<String> deleteuser, final ArrayList<String> deleteinvite, final String lastModifiedTime) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);
				if (isJsonString(response)) {
					// Logs each JSON-shaped reply in full under the tag "Result==".
					Log.d("Result==", response);
					JSONObject jsonResponse;
					try {
						jsonResponse = new JSONObject(response);
						if (!handleError(jsonResponse)) {
							S("SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST");
						} else {
							S("MY_GROUP_EDIT_UPDATE_SERVER_ERRORS");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				if (group == null) return null;
				String editUrl = ApiUrls.getGroupUrl(group.getId());
				String editBody = buildEditGroupJson(name, owners, subscribers, deleteuser, deleteinvite, lastModifiedTime);
				ApiClient client = new ApiClient();
				return client.put(editUrl, editBody, null);
			}
			
		};
		task.execute();
	}
}
