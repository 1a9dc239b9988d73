/*
 * Keeps the groups of one book in step with a remote group API and with local storage. Each public
 * action builds its request URL from the book or group id and runs the HTTP call in an AsyncTask's
 * doInBackground. The reply is then parsed in onPostExecute. Replies with an "error" key go
 * through hasError, which passes the code and message to manager. Fetching takes two stages: the
 * subscribed groups first, and then, when AppConstants2.version is 2, a second request whose array
 * is merged with them in saveGroupDetails. Each change ends by handing storage.onPairReceived the
 * book id and a JSON array string of groups. setBookshelf must run first, because most paths read
 * bookshelf.
 */
package com.tordenex.groups.proxy;

import app.util.Constants;
import app.util.StoragePaths;
import app.net.ApiClient;

import c.a.a.a.b.j;

import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfAsyncTask;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.DataManager;
import com.tordenex.main.ReaderState;
import com.tordenex.main.StringPairCallback;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.facade.AppFacade;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManager extends c.a.a.a.c.e.a_2 implements j, Observer {

	/**
	 * The book whose id keys every request URL and every stored pair. Several tasks return null
	 * early when it is unset, so their callbacks do nothing.
	 */
	private Book bookshelf;
	private c.a.a.a.c.b.a_2 manager;
	/**
	 * Receives the book id and the full groups array string after each change, replacing what was
	 * stored for that book.
	 */
	private StringPairCallback storage;
	/**
	 * Only used to find the cached book detail file in addGroupToList.
	 */
	private StoragePaths cache;

	public GroupManager(String proxyName) {
		super(proxyName);
	}

	@Override
	protected void T(String proxyName) {
		super.T(proxyName);
		manager = AppFacade.getInstance();
		cache = StoragePaths.getInstance();
		storage = DataManager.getInstance();
	}

	/**
	 * Checks only the shape, not validity. trim is applied only to the length test, so " {}" with
	 * a leading space returns false, while "{" alone returns true.
	 */
	protected boolean isJsonString(String jsonString) {
		return (jsonString != null && jsonString.trim().length() > 0 && (jsonString
				.startsWith("{") || jsonString.startsWith("["))) ? true : false;
	}

	public void setBookshelf(Book bookshelf) {
		this.bookshelf = bookshelf;
	}
	
	public void fetchSubscribedGroups() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A null or non-JSON reply, for example after a network failure, ends here with no
				// call to S.
				if (isJsonString(result)) {
					String groups = "";
					JSONObject json;
					try {
						json = new JSONObject(result);
						if (!hasError(json)) {
							JSONArray groupArray = json
									.optJSONArray("subscribedGroups");
							if (groupArray != null)
								groups = groupArray.toString();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs even after an error reply, with groups still an empty string.
					// The non-version-2 path does not save that, and handleDetailsResponse rejects it.
					handleSubscribedGroups(groups);
				}
			}

			@Override
			protected String doInBackground(Void... arg0) {
				String fetchUrl = ApiUrls.getBookGroupsUrl(bookshelf
						.getBookId());
				// Appends a groups query parameter with an empty value to the groups URL.
				fetchUrl = fetchUrl + "?groups=";
				ApiClient client = new ApiClient();
				return client.get(fetchUrl);
			}
		};
		task.execute();
	}

	/**
	 * On version 2, the subscribed array is carried into a second request. Otherwise it is saved
	 * on its own only if it has JSON shape, and S is called in every case.
	 */
	protected void handleSubscribedGroups(final String groups) {
		if (AppConstants2.version == 2) {
			fetchGroupDetails(groups);
		} else {
			if (isJsonString(groups))
				saveGroupDetails(null, groups);
			S("ALL_GROUPS_DETAIL_FETCHED");
		}
	}

	// GROUP Detail fetching

	public void fetchGroupDetails(final String groups) {
		// groups is captured so the second reply can be merged with the first once it arrives.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				handleDetailsResponse(result, groups);
				// S is called whether or not handleDetailsResponse saved anything.
				S("ALL_GROUPS_DETAIL_FETCHED");
			}

			@Override
			protected String doInBackground(Void... arg0) {
				String fetchUrl = ApiUrls.getBookInvitesUrl(bookshelf
						.getBookId());
				ApiClient client = new ApiClient();
				return client.get(fetchUrl);
			}
		};
		task.execute();
	}

	/**
	 * Returns true only when the reply is an array and was saved. An object reply is treated as an
	 * error carrier: "{}" with no error key still returns false and saves nothing. An empty groups
	 * string from a failed first stage also returns false.
	 */
	protected boolean handleDetailsResponse(String result, String groups) {
		if (!isJsonString(result) || !isJsonString(groups)) return false;
		
		JSONObject json;
		boolean status = false;
		try {
			char startChar = result.charAt(0);
			switch(startChar) {
				case '{':
					json = new JSONObject(result);
					hasError(json);
					break;
				default:
					if (bookshelf == null) return false;
					saveGroupDetails(result, groups);
					status = true;
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}

	// Stores the admin groups and the subscribed groups as one JSON array
	private void saveGroupDetails(final String result,
			final String userSubscribedGroups) {
		JSONArray groupObjArr = null;
		JSONArray userGroups = null;
		String groupJson = "";
		String response1 = new String("");
		String userGroupJson;
		try {
			// A parse failure leaves userGroups null, which selects the single-source branch
			// below.
			userGroups = new JSONArray(userSubscribedGroups);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// result is null on the non-version-2 path, so nothing is parsed and the subscribed
			// groups are stored alone.
			if (result != null) groupObjArr = new JSONArray(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (isJsonString(userSubscribedGroups) && userGroups != null
				&& userGroups.length() > 0) {/*Non Admin*/
			response1 = bookshelf.parseGroups(userSubscribedGroups, false);
			userGroupJson = response1;
		} else {
			userGroupJson = "";
		}
		if (isJsonString(result) && groupObjArr != null
				&& groupObjArr.length() > 0) {
			groupJson = bookshelf.parseGroups(result, true);
			response1 = groupJson;
		}
		// The else branch is reached only when both inputs are JSON and both arrays are non-empty.
		if (!(isJsonString(result) && isJsonString(userSubscribedGroups))
				|| (userGroups == null || userGroups.length() <= 0)
				|| (groupObjArr == null || groupObjArr.length() <= 0)) {
			groupJson = response1;
		} else {
			// Joins the two parsed arrays by stripping their outer brackets. For example,
			// [{"id":"1"}] and [{"id":"2"}] become [{"id":"1"},{"id":"2"}], with the second-stage
			// groups first.
			groupJson = groupJson.substring(
					groupJson.indexOf("[") + 1, groupJson.lastIndexOf("]"))
					+ ",";
			groupJson = groupJson
					+ userGroupJson.substring(
							userGroupJson.indexOf("[") + 1,
							userGroupJson.lastIndexOf("]"));
			groupJson = "[" + groupJson + "]";
		}
		storage.onPairReceived(bookshelf.getBookId(),
				groupJson);
	}

	/**
	 * Posts the title with a fresh lastModifiedTime to the book's group URL. A successful reply is
	 * handled as a newly created group.
	 */
	public void updateGroupTitle(final String title) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (isJsonString(result)) {
					JSONObject json;
					try {
						json = new JSONObject(result);
						if (!hasError(json) && bookshelf != null) {
							// Writes the sent title into the reply, overwriting any title the
							// server returned, so the local Group carries it.
							json.put("title", title);
							handleCreateOrJoin(json, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				if (bookshelf == null) return null;
				String postUrl = ApiUrls.getBookGroupUrl(bookshelf.getBookId());
				String jsonBody = buildTitleJson(title);
				ApiClient client = new ApiClient();
				return client.postBody(postUrl, jsonBody, null);
			}
		};
		task.execute();
	}

	private String buildTitleJson(final String title) {
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			String lastModifiedTime = AppUtils.getCurrentDateString();
			json.put("lastModifiedTime", lastModifiedTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Posts with no body to a URL built from the book id and the code.
	 */
	public void joinGroup(final String code) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (isJsonString(result)) {
					JSONObject json;
					try {
						json = new JSONObject(result);
						if (!hasError(json) && bookshelf != null) {
							// Keeps the code in the reply under "groupCode" before it is stored.
							json.put("groupCode", code);
							handleCreateOrJoin(json, true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected String doInBackground(Void... arg0) {
				String joinUrl = ApiUrls.getJoinGroupUrl(
						bookshelf.getBookId(), code);
				ApiClient client = new ApiClient();
				return client.postBody(joinUrl, null, null);
			}
		};
		task.execute();
	}

	/**
	 * When getBookDetailPopulated() is 0, the group is also appended to the cached book detail
	 * file on a background task. A join is merged through storeGroup. A create becomes a new Group
	 * whose owner flag comes from containsCurrentGroup. Both paths end in manager.a with the event
	 * name and the reply's id.
	 */
	private void handleCreateOrJoin(final JSONObject groupJson,
			final boolean join) {
		if (bookshelf.getBookDetailPopulated() == 0)
			addGroupInBackground(groupJson);
		if (join) {
			storeGroup(groupJson);
			manager.a("SUCCESSFULLY_JOINED_GROUP",
					groupJson.optString("id"));
		} else {
			Group group = new Group();
			group.parseJson(groupJson);
			boolean isOwner = containsCurrentGroup(group.getOwners());
			group.setOwner(isOwner);
			bookshelf.addGroup(group);
			storage.onPairReceived(bookshelf.getBookId(),
					bookshelf.getAllGroupsJson().toString());
			manager.a("SUCCESSFULLY_GROUP_CREATED",
					groupJson.optString("id"));
		}
	}

	/**
	 * Calls addGroupToList with no extra argument, so the file branch runs. Its return value is
	 * dropped.
	 */
	private void addGroupInBackground(final JSONObject existingBook) {
		BookshelfAsyncTask<Void, Void, Void> task = new BookshelfAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				addGroupToList(existingBook);
				return null;
			}
		};
		task.execute();
	}

	// Without a given JSON string the cached book detail file is read and updated
	protected String addGroupToList(final JSONObject groupObj,
			String... prevString) {
		// A call with one argument gives an empty varargs array, and an explicit null gives a null
		// array. Both select the cached file.
		boolean fromCache = prevString == null || prevString.length == 0;
		String path = null;
		String response = null;
		String responseStr = null;
		JSONObject json = null;
		JSONArray groupArr = null;
		try {
			if (fromCache) {
				path = cache
						.getBookDetailPath(bookshelf.getBookId());
				responseStr = AppUtils.getInstance()
						.readFileText(path);
			} else
				responseStr = prevString[0];
			json = new JSONObject(responseStr);
			groupArr = json.optJSONArray("groups");
			// Returns null and leaves the file unchanged when there is no "groups" array or the id
			// is already listed. Read and parse failures are caught below and also return null.
			if (groupArr != null) {
				if (!containsGroup(groupArr, groupObj)) {
					groupArr.put(groupObj);
					response = json.toString();
					if (fromCache)
						AppUtils.getInstance().writeFile(
								path, response);
					return response;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Matches entries by "id". A group with a blank id never matches, so it is always appended.
	 * Entries that are not objects are skipped.
	 */
	private boolean containsGroup(JSONArray groupArr, JSONObject groupObj) {
		String groupId = groupObj.optString("id");
		JSONObject json = null;
		for (int index = 0; index < groupArr.length(); index++) {
			json = groupArr.optJSONObject(index);
			if (json == null)
				continue;
			if (groupId.trim().length() > 0
					&& json.optString("id").equals(groupId))
				return true;
		}
		return false;
	}

	/**
	 * Rebuilds the stored array in this order: known groups (with a matching one replaced by the
	 * reply), then the reply itself if no known group matched, then the pending groups.
	 */
	protected void storeGroup(final JSONObject groupJson) {
		JSONArray array = new JSONArray();
		boolean status = updateGroupsArray(array, groupJson);
		if (!status) {
			Group group = new Group();
			group.parseJson(groupJson);
			boolean isOwner = containsCurrentGroup(group.getOwners());
			group.setOwner(isOwner);
			boolean removed = (bookshelf.removePendingGroup(group.getId(),
					true));
			// addGroup runs only when removePendingGroup returns false.
			if (!removed)
				bookshelf.addGroup(group);
			array.put(groupJson);
		}
		appendOtherGroups(array);
		storage.onPairReceived(bookshelf.getBookId(),
				array.toString());
	}

	/**
	 * Entries of getGroupsJson are cast to Group. The matching one is updated in place and the raw
	 * reply is written in its slot, while the others are written through toJson. Returns false and
	 * leaves array empty when there is no groups array.
	 */
	private boolean updateGroupsArray(JSONArray array, JSONObject groupJson) {
		boolean status = false;
		JSONArray groups = bookshelf.getGroupsJson();
		if (groups != null) {
			String id = groupJson.optString("id");
			Group obj = null;
			for (int index = 0; index < groups.length(); index++) {
				obj = (Group) groups.opt(index);
				if (obj.getId().equals(id)) {
					status = true;
					obj.parseJson(groupJson);
					array.put(groupJson);
				} else {
					array.put(obj.toJson());
				}
			}
		}
		return status;
	}

	private void appendOtherGroups(JSONArray array) {
		ArrayList<Group> otherGroups = bookshelf.getPendingGroups();
		if (otherGroups != null) {
			for (int index = 0; index < otherGroups.size(); index++) {
				array.put(otherGroups.get(index).toJson());
			}
		}
	}

	/**
	 * Posts with no body to the exit URL. The success event goes to a only if handleDeleteGroup
	 * succeeds.
	 */
	public void leaveGroup(final String groupId) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (handleDeleteGroup(result, groupId))
					a("group_left_successfully", groupId);
			}

			@Override
			protected String doInBackground(Void... arg0) {
				if (bookshelf == null) return null;
				String exitGroupUrl = ApiUrls.getExitGroupUrl(
						bookshelf.getBookId(), groupId);
				ApiClient client = new ApiClient();
				String exitResponse = (client.postBody(exitGroupUrl, null,
						null));
				return exitResponse;
			}
		};
		task.execute();
	}

	/**
	 * Sends DELETE to a URL built from the group id alone. A null bookshelf still stops the
	 * request.
	 */
	public void deleteGroup(final String groupId) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (handleDeleteGroup(result, groupId))
					a("group_deleted_successfully", groupId);
			}

			@Override
			protected String doInBackground(Void... arg0) {
				if (bookshelf == null) return null;
				String deleteGroupUrl = ApiUrls.getGroupUrl(groupId);
				ApiClient client = new ApiClient();
				return client.delete(deleteGroupUrl, null);
			}
		};
		task.execute();
	}

	protected boolean handleDeleteGroup(String result, final String groupId) {
		if (!isJsonString(result)) return false;
		
		JSONObject json;
		try {
			json = new JSONObject(result);
			// The && order means removeGroup only runs after the reply passed every check, so a
			// failed reply leaves the local group in place. The stored array is rewritten only
			// after a removal.
			if (!hasError(json) && isStatusOk(json) && bookshelf != null && bookshelf.removeGroup(groupId)) {
				storage.onPairReceived(bookshelf.getBookId(), 
						bookshelf.getAllGroupsJson().toString());
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Either a true "status" or a true Constants.successValue key counts as success. If neither
	 * key is present, the reply is not OK.
	 */
	protected boolean isStatusOk(final JSONObject json) {
		if (json.has("status") && json.optBoolean("status"))
			return true;
		if (json.has(Constants.successValue)
				&& json.optBoolean(Constants.successValue))
			return true;
		return false;
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}

	/**
	 * Posts {"accept":true} or {"accept":false}. For a deep link, a false result from
	 * handleJoinResponse means success: the pending entry is removed and S is called. A failure
	 * does nothing more. Other calls go to respondToInvite.
	 */
	public void acceptInvite(final String groupId, final boolean accept,
			final boolean joinFromDeepLinking) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (joinFromDeepLinking) {
					if (!handleJoinResponse(result)) {
						if (bookshelf != null)
							bookshelf.removePendingGroup(groupId, true);
						S("successfully_joined_group_from_deeplinking");
					}
				} else
					respondToInvite(result, groupId, accept);
			}

			@Override
			protected String doInBackground(Void... arg0) {
				if (bookshelf == null) return null;
				String acceptUrl = ApiUrls.getAcceptInviteUrl(
						bookshelf.getBookId(), groupId);
				String reqBody = buildAcceptJson(accept);
				ApiClient client = new ApiClient();
				return client.postBody(acceptUrl, reqBody, null);
			}

			
		};
		task.execute();
	}

	/**
	 * Returns true when the reply had no error and bookshelf is set. Accepting stores the group as
	 * a join. Rejecting removes the pending group, rewrites storage and calls a.
	 */
	protected boolean respondToInvite(String result, final String groupId,
			final boolean accept) {
		boolean error = false;
		if (!isJsonString(result)) return false;
		JSONObject json;
		try {
			json = new JSONObject(result);
			if (!hasError(json) && bookshelf != null) {
				if (accept) {
					handleCreateOrJoin(json, true);
				} else {
					bookshelf.removePendingGroup(groupId, accept);
					storage.onPairReceived(bookshelf
							.getBookId(), bookshelf.getAllGroupsJson().toString());
					a("successfully_invite_rejected", groupId);
				}
				error = true;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return error;
	}

	// True unless the response is JSON without an error and with a success status
	private boolean handleJoinResponse(String result) {
		// Starts as true, so a reply that fails to parse also counts as failure. For example,
		// {"id":"g1"} gives false, while {"status":false} gives true.
		boolean error = true;
		if (!isJsonString(result)) return true;
		JSONObject json;
		try {
			json = new JSONObject(result);
			// the accept call answers with the joined group, as respondToInvite reads it
			error = (hasError(json) || !(isStatusOk(json) || json.has("id")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return error;
	}

	private String buildAcceptJson(final boolean accept) {
		JSONObject json = new JSONObject();
		try {
			json.put("accept", accept);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Compares each owner's "id" with ReaderState.selectedPath. Entries that are not objects or
	 * lack an id are logged and skipped.
	 */
	private boolean containsCurrentGroup(final JSONArray groupsArray) {
		String id = null;
		JSONObject obj = null;
		for (int index = 0; index < groupsArray.length(); index++) {
			try {
				obj = groupsArray.getJSONObject(index);
				id = obj.getString("id");
				if (id.equals(ReaderState.selectedPath)) return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * getInt throws on a non-numeric "error" value. Callers catch that, so manager.a is not
	 * reached for such replies.
	 */
	private boolean hasError(final JSONObject json) throws JSONException {
		 if (json.has("error")) {
			 int errorCode = json.getInt("error");
			 String message = json.optString("message");
			 manager.a("INITIALIZE_EXCEPTION_HANLDER", errorCode, message);
			 return true;
		 }
		 return false;
	}
}
