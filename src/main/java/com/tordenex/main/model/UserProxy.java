/*
 * Handles the user's login lifecycle: it signs and posts authentication requests, posts login,
 * registration and password requests on background tasks, and reconciles each server response with
 * the login data held by the DataManager singleton. In the signed path, startLogin stores the user
 * model and preferences, and authenticateWithSignature builds an HMAC over the sorted user fields
 * and posts them through loginWithParams. The response is role-normalized and passed to
 * handleLoginResponse, which either updates the stored data for the same user or clears state and
 * saves the new data. requestLogin keeps its response in pendingLoginData until completeLogin
 * runs. update receives events from the objects this proxy registers with through addObserver, and
 * unregisters from appSession on every event, so each request registers again first.
 */
package com.tordenex.main.model;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.events.NamedPayload;
import app.net.ApiClient;
import app.core.LoadingDialog;
import app.util.Analytics;
import app.util.AppRuntime;
import app.util.Constants;
import app.util.SessionState;
import app.util.StoragePaths;

import c.a.a.a.b.j;
import c.a.a.a.c.e.a_2;

import com.taldatra.util.AppConstants2;
import com.taldatra.util.DownloadManager2;
import com.tordenex.datascheme.DeeplinkSelection;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.DataManager;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.ReaderState;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.facade.AppFacade;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an Observer, update receives the events from appSession and fileDownloader that this proxy
 * subscribed to; userInfo, appSession and fileDownloader are first set in T, so the methods that
 * use them depend on T having run.
 */
public class UserProxy extends a_2 implements j, Observer {
	private DeeplinkSelection dataScheme;
	private DeviceProfile userInfo;
	private DataManager appSession;
	private UserDataModel userModel;
	private SharedPreferences preferences;

	/**
	 * Last login JSON known to the session, set when LOGIN_DATA_FETCHED carries a nonempty userId
	 * and cleared on LOGIN_NO_DATA or when handleLoginResponse treats a login as a new user; its
	 * userId is the one compared against incoming logins.
	 */
	private JSONObject previousLoginData = null;
	private DownloadManager2 fileDownloader;

	/**
	 * Set by handleLoginResponse: false for a repeat login of the stored user, true only when
	 * different previous login data was present.
	 */
	private Boolean userChanged = false;
	/**
	 * Gates altServiceURL and rapplesModelType handling in update, requestLogin and
	 * needsRapplesUpdate; starts false.
	 */
	private boolean rapplesEnabled = false;
	/**
	 * needsRapplesUpdate compares model types only when both this flag and rapplesEnabled are
	 * true.
	 */
	private Boolean rapplesCheckEnabled = false;
	/**
	 * requestLogin stores its parsed response here, including error responses, and completeLogin
	 * reads it later.
	 */
	private JSONObject pendingLoginData = null;

	/**
	 * Sent as the deviceId header of the authentication POST; empty until setDeviceId is called.
	 */
	private String deviceId = "";
	private String encoding = "UTF-8";
	/**
	 * The algorithm, key and separators below are the signing settings that
	 * authenticateWithSignature passes to signRequest.
	 */
	private String macAlgorithm = "HmacSHA1";
	private String signingKey = "YOUR_SIGNING_KEY";
	private String parameterSeparator = "&";
	private String keyValueSeparator = "=";

	/**
	 * Parses the body; an "error" key sends the error and message under
	 * INITIALIZE_EXCEPTION_HANLDER, otherwise PASSWORD_RECOVERY_SUCCESSFUL, and an unparsable body
	 * is reported as LOGIN_FAILED with "0".
	 */
	private void handlePasswordRecoveryResponse(String response) {
		JSONObject responseObj;
		try {
			responseObj = new JSONObject(response);

			if (responseObj.has("error")) {
				String errorString = responseObj.optString("error");
				String message = responseObj.optString("message");
				a("INITIALIZE_EXCEPTION_HANLDER", errorString,
						message);
				return;
			} else {
				S("PASSWORD_RECOVERY_SUCCESSFUL");
				return;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			a("LOGIN_FAILED", "0");
		}

	}

	/**
	 * Same checks as the recovery handler, but a body that fails to parse is only printed and
	 * produces no event.
	 */
	private void handleResetPasswordResponse(String response) {
		JSONObject responseObj;
		try {
			responseObj = new JSONObject(response);

			if (responseObj.has("error")) {
				String errorString = responseObj.optString("error");
				String message = responseObj.optString("message");
				a("INITIALIZE_EXCEPTION_HANLDER", errorString,
						message);
				return;
			} else {
				S("RESET_PASSWORD_SUCCESSFUL");
				return;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Starts from URLEncoder and then adjusts the result, so "*" becomes "%2A" and "%7E" goes back
	 * to "~"; for example "a*b~c" gives "a%2Ab~c". A null value yields "", which lets missing
	 * fields still be signed.
	 */
	private String urlEncode(String value) {
		String encoded = null;
		if (value == null)
			return "";
		try {
			encoded = URLEncoder.encode(value, encoding)
					.replace("+", "%2B").replace("*", "%2A")
					.replace("%7E", "~").replace("/", "%2F");
		} catch (UnsupportedEncodingException wow) {
			throw new RuntimeException(wow.getMessage(), wow);
		}
		return encoded;
	}

	/**
	 * Records the local path as the profile image URL, then passes it on with
	 * USER_IMAGE_DOWNLOADED.
	 */
	private void onUserImageLoaded(String userImagePath) {
		userInfo.setImageUrl(userImagePath);
		a("USER_IMAGE_DOWNLOADED", userImagePath);
	}

	/**
	 * Signs the sorted user fields and posts them together with the signature; always returns
	 * true, because the result arrives later in loginWithParams.
	 */
	private boolean authenticateWithSignature() {
		String signature = "";
		String serviceUrl = ApiUrls.baseUrl + "authentication";
		try {

			// Get and reformat parameters.
			SortedMap<String, String> paramsToSign = getUserParams();
			// signRequest rethrows the original checked exception, so the catches below can
			// receive it; on any of them the signature stays "" and the request is still sent.
			signature = signRequest(signingKey, macAlgorithm, "POST",
					serviceUrl, paramsToSign);

		} catch (InvalidKeyException ike) {
			Log.d("InvalidSignature",
					"Exception occured in AuthenticateDedupeRequestSignature : ");
		} catch (NoSuchAlgorithmException nsae) {
			Log.d("InvalidSignature",
					"Exception occured in AuthenticateDedupeRequestSignature : ");
		} catch (UnsupportedEncodingException ue) {
			Log.d("InvalidSignature",
					"Exception occured in AuthenticateDedupeRequestSignature : ");
		}

		// The form repeats the six signed fields and adds the signature, so the server can rebuild
		// the same sorted base string.
		List<NameValuePair> params = new ArrayList<NameValuePair>(7);

		params.add(new BasicNameValuePair("email", userModel.getEmail()));
		params.add(new BasicNameValuePair("firstName", userModel
				.getFirstName()));
		params.add(new BasicNameValuePair("lastName", userModel.getLastName()));
		params.add(new BasicNameValuePair(Constants.roleIdKey, userModel
				.getRoleId()));
		params.add(new BasicNameValuePair("sessionKey", userModel
				.getSessionKey()));
		params.add(new BasicNameValuePair("signature", signature));
		params.add(new BasicNameValuePair("userId", userModel.getUserId()));

		loginWithParams(params);

		return true;
	}

	/**
	 * Posts to the logout URL with no body on a background task; failures are only printed and
	 * nothing is reported back.
	 */
	private void logoutRemote() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(Void... params) {
				ApiClient apiClient = new ApiClient();
				try {
					apiClient.postBody(ApiUrls.getLogoutUrl(), null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		}.execute();
	}

	/**
	 * Clears the whole base storage directory; deleteRecursive keeps OpenPageDatabase.db, so the
	 * directory itself survives when that file is present.
	 */
	private void deleteUserImageDir() {

		String baseDirPath = StoragePaths.getInstance().getBasePath();
		File baseDir = new File(baseDirPath);

		deleteRecursive(baseDir);
	}

	/**
	 * Removing the cached photo makes the next loadUserImage download it again.
	 */
	private void deleteUserImage() {
		File imageFile = new File(StoragePaths.getInstance().getUserPhotoPath());
		imageFile.delete();
	}

	/**
	 * Registering first lets the download's completion, tagged successLoadingUserImage, reach
	 * update and then onUserImageLoaded.
	 */
	private void downloadUserImage() {
		fileDownloader.addObserver(this);
		String path = StoragePaths.getInstance().getBasePath();
		String fileName = "user" + Constants.pngExtension;
		String urlToDownload = userInfo.getImageUrl();
		fileDownloader.downloadFile(urlToDownload, path, fileName,
				"successLoadingUserImage");
	}

	/**
	 * Called after failed logins to undo an alternate base URL that requestLogin may have set.
	 */
	private void resetServiceUrl() {
		ApiUrls.setBaseUrl(AppConstants2.serviceBasePathKey);
	}

	/**
	 * Rewrites "role" in place, ignoring case: "Teacher" or "2" becomes "2", "student" or "1"
	 * becomes "1", and anything else, such as "admin", becomes "3". If the key is missing, the
	 * exception is printed and the object is left unchanged.
	 */
	private void normalizeRole(JSONObject origObj) {

		try {

			String responseRole = (origObj.getString("role")).toLowerCase();
			if (responseRole.equals("teacher") || responseRole.equals("2")) {
				origObj.put("role", "2");
			} else if (responseRole.equals("student") || responseRole.equals("1")) {
				origObj.put("role", "1");
			} else {
				origObj.put("role", "3");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public DeeplinkSelection getDataScheme() {
		return dataScheme;
	}

	public UserProxy(String proxyName) {
		super(proxyName);
	}

	public UserProxy() {
	}

	/**
	 * Runs the inherited setup, then creates a fresh profile and fetches the session and
	 * downloader singletons that later calls use.
	 */
	@Override
	protected void T(String name) {
		super.T(name);

		userInfo = new DeviceProfile();
		appSession = DataManager.getInstance();

		fileDownloader = DownloadManager2.getInstance();
	}

	public void markLoggedIn() {
		userInfo.setLoggedIn(true);
		appSession.setUserLoggedInStatus(true, false);
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Registers before fetching so the LOGIN_DATA_FETCHED or LOGIN_NO_DATA event reaches update.
	 */
	public void subscribeToSession() {
		appSession.addObserver(this);
		appSession.fetchLoginData();
	}

	/**
	 * Uses the cached photo when the file exists; otherwise it downloads the image from the
	 * profile's image URL.
	 */
	public void loadUserImage() {
		final String path = StoragePaths.getInstance().getUserPhotoPath();
		final File f = new File(path);

		if (f.exists()) {
			onUserImageLoaded(path.toString());
		} else {
			this.downloadUserImage();
		}
	}

	public DeviceProfile getUserInfo() {
		return userInfo;
	}

	/**
	 * Re-registers because update removes this observer after every event.
	 */
	public void refreshSession() {
		appSession.addObserver(this);
		appSession.setUserLoggedInStatus(true, true);
	}

	/**
	 * The TreeMap orders the keys alphabetically, which fixes the order in which signRequest
	 * encodes them, for example email before firstName before userId.
	 */
	public SortedMap<String, String> getUserParams() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userModel.getUserId());
		params.put("email", userModel.getEmail());
		params.put("firstName", userModel.getFirstName());
		params.put("lastName", userModel.getLastName());
		params.put(Constants.roleIdKey, userModel.getRoleId());
		params.put("sessionKey", userModel.getSessionKey());

		return new TreeMap<String, String>(params);
	}

	public Boolean isUserChanged() {
		return userChanged;
	}

	/**
	 * Always replaces dataScheme; a null argument leaves that field at the new object's default.
	 */
	public void initDataScheme(String category, String subCategory) {
		dataScheme = new DeeplinkSelection();
		if (category != null) {
			dataScheme.setCategory(category);
		}
		if (subCategory != null) {
			dataScheme.setLabel(subCategory);
		}
	}

	/**
	 * Removing the observer first means each registration handles exactly one appSession event.
	 */
	@Override
	public void update(Observable observable, Object data) {
		appSession.removeObserver(this);

		NamedPayload event = ((NamedPayload)data);

		// No stored login: forget the previous data and report a logged-out state with false.
		if (event.name.equals("LOGIN_NO_DATA")) {
			previousLoginData = null;
			userInfo.setLoggedIn(false);

			a("LOGIN_STATE_FETCHED", false);
		} else if (event.name.equals("LOGIN_FAILED")) {
			a("LOGIN_FAILED", event.payload);
		} else if (event.name.equals("LOGIN_STATE_FETCHED")) {
			userInfo.setLoggedIn((Boolean) event.payload);
			a("LOGIN_STATE_FETCHED", event.payload);
		} else if (event.name.equals("notifyUserLoggedIn")) {
			userInfo.setLoggedIn((Boolean) event.payload);
			a("LOGIN_STATE_FETCHED", event.payload);
		} else if (event.name.equals("successLoadingUserImage")) {
			onUserImageLoaded((String) event.payload);
		} else if (event.name.equals("LOGIN_DATA_FETCHED")) {
			Log.d("Deeplinking", "UserProxy-- LoginDataFetched");
			JSONObject object = (JSONObject) event.payload;

			try {
				final String clientUserId = object.getString("userId");
				if (!clientUserId.equals("")) {
					previousLoginData = object;

					// Defaults start empty, so keys missing from the stored data clear the
					// matching profile values instead of keeping old ones.
					String username = "";
					String userId = "";
					boolean loggedIn = false;
					String organizationCode = "";
					String role = "";
					String userEmail = "";
					String imageUrl = "";

					if (object.has("name")) {
						username = object.getString("name");
					}
					userInfo.setUserName(username);

					if (object.has("userId")) {
						userId = object.getString("userId");
					}
					userInfo.setId(userId);
					ApiUrls.setUserId(userId);

					if (object.has("loggedIn"))
						loggedIn = object.getBoolean("loggedIn");
					userInfo.setLoggedIn(loggedIn);

					if (object.has("organizationCode")) {
						organizationCode = object.getString("organizationCode");
					}
					userInfo.setOrganizationCode(organizationCode);

					if (object.has("role")) {
						role = object.getString("role");
					}
					userInfo.setRole(role);
					ReaderState.selectedTitle = role;

					if (object.has("userReference")) {
						userInfo.setUserReference(object
								.getString("userReference"));
					}

					// The analytics id falls back from email to userName to "undefined", while the
					// profile email stays "" when no email is stored.
					if (object.has("email")) {
						userEmail = object.getString("email");

						Analytics.userId = userEmail;
					} else {
						if (object.has("userName")) {
							Analytics.userId = object.getString("userName");
						} else {
							Analytics.userId = "undefined";
						}
					}

					userInfo.setEmail(userEmail);

					if (object.has("imageUrl")) {
						imageUrl = object.getString("imageUrl");
					}
					userInfo.setImageUrl(imageUrl);

					// With no accessToken, the session id is set to "", which replaces any earlier
					// token.
					String sessionId = "";
					if (object.has("accessToken")) {
						sessionId = object.getString("accessToken");
					}

					SessionState.getInstance().setSessionId(sessionId);

					// The stored alternate URL is applied only when rapples is enabled and the URL
					// is nonempty.
					if (object.has("altServiceURL")){
						if(rapplesEnabled) {
							String altServiceUrl = object.getString("altServiceURL");

							if (!altServiceUrl.equals("")) {
								ApiUrls.setBaseUrl(altServiceUrl);
							}
						}
					}

					// Restore the persisted model type
					if(rapplesEnabled) {
						if (object.has("rapplesModelType")) {
							int modelType = object.getInt("rapplesModelType");
							userInfo.setModelType(modelType);
						}
					}
					a("SUCCESSFUL LOGIN", loggedIn);
				}
				// Runs for an empty userId as well, so the image is still loaded or downloaded.
				loadUserImage();
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The response field is written in doInBackground and read in onPostExecute, which AsyncTask
	 * runs after it on the main thread; null means the POST threw and is reported as LOGIN_FAILED
	 * with "0".
	 */
	public void recoverPassword(final JSONObject params) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPostExecute(Void result) {
				LoadingDialog loadingDialog = LoadingDialog.getInstance();
				if (loadingDialog != null) {
					loadingDialog.hide();
				}

				if (response != null) {
					handlePasswordRecoveryResponse(response);
				} else {
					a("LOGIN_FAILED", "0");
				}
				super.onPostExecute(result);
			}

			String response = null;

			@Override
			protected Void doInBackground(Void... params1) {

				ApiClient apiClient = new ApiClient();
				try {
					response = apiClient.postBody(
							ApiUrls.baseUrl + "/user/password/recover",
							params.toString(), null);
				} catch (Exception e) {
					e.printStackTrace();
					response = null;
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Same flow as recoverPassword, but it posts to /user/password/reset and uses
	 * handleResetPasswordResponse.
	 */
	public void resetPassword(final JSONObject params) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPostExecute(Void result) {
				LoadingDialog loadingDialog = LoadingDialog.getInstance();
				if (loadingDialog != null) {
					loadingDialog.hide();
				}

				if (response != null) {
					handleResetPasswordResponse(response);
				} else {
					a("LOGIN_FAILED", "0");
				}
				super.onPostExecute(result);
			}

			String response = null;

			@Override
			protected Void doInBackground(Void... params1) {

				ApiClient apiClient = new ApiClient();
				try {
					response = apiClient.postBody(ApiUrls.baseUrl
							+ "/user/password/reset", params.toString(), null);
				} catch (Exception e) {
					e.printStackTrace();
					response = null;
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Whatever the argument, setUserStatus marks appSession as logged out, and the remote logout
	 * is posted afterwards.
	 */
	public void setLoggedIn(Boolean userLoginStatus) {
		Log.d("Deeplinking",
				"UserProxy - SetUserLoggedInStatus---" + userLoginStatus);
		setUserStatus(userLoginStatus);
		this.logoutRemote();
	}

	/**
	 * The true branch clears the profile flag directly; the false branch registers so that update
	 * receives appSession's resulting event.
	 */
	public void setUserStatus(Boolean userLoginStatus) {
		Log.d("Deeplinking", "UserProxy - setUserStatus--" + userLoginStatus);
		if (userLoginStatus) {
			appSession.setUserLoggedInStatus(false, true);
			userInfo.setLoggedIn(false);
		} else {
			appSession.addObserver(this);
			appSession.setUserLoggedInStatus(false, true);
		}
	}

	public void setUserInfo(DeviceProfile deviceProfile) {
		this.userInfo = deviceProfile;
	}

	/**
	 * Persists only the session key and user id; commit writes synchronously, and a null model or
	 * preferences object skips saving.
	 */
	private void saveSession(UserDataModel aUserDataModel,
			SharedPreferences preferences) {
		if (aUserDataModel == null || preferences == null) {
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("sessionKey", aUserDataModel.getSessionKey());
		editor.putString("userId", aUserDataModel.getUserId());

		editor.commit();
	}

	/**
	 * Stores the given token in the inherited a_4 field.
	 */
	@Override
	public void a(String authToken) {
		this.a_4 = authToken;
	}

	/**
	 * Must run before signing because getUserParams and saveSession read the model and preferences
	 * stored here.
	 */
	public void startLogin(UserDataModel userDataModel,
			SharedPreferences preferences2) {
		userModel = userDataModel;
		preferences = preferences2;
		authenticateWithSignature();
	}

	// Compares the given login data with the previously stored login data
	private Boolean isSameUser(JSONObject originalDS, JSONObject previousDS) {
		try {

			String clientUserId = originalDS.getString("userId");
			String serverUserId = "";
			if (previousLoginData != null) {
				serverUserId = previousLoginData.getString("userId");
			}
			if (serverUserId == "" && clientUserId != "") {
				return false;
			} else if (clientUserId.equals(serverUserId) && serverUserId != ""
					&& clientUserId != "") {
				return true;
			} else {
				return false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Always replaces dataScheme; null tags or filters are simply not set.
	 */
	public void initDataSchemeLists(String category, ArrayList<String> tags,
			ArrayList<String> filters) {
		dataScheme = new DeeplinkSelection();
		if (category != null) {
			dataScheme.setCategory(category);
		}
		if (tags != null) {
			dataScheme.setTags(tags);
		}
		if (filters != null) {
			dataScheme.setFilters(filters);
		}
	}
	
	public void setDataScheme(DeeplinkSelection deeplinkSelection) {
		dataScheme = deeplinkSelection;
	}

	/**
	 * Requires pendingLoginData from requestLogin. It normalizes the role and replaces email with
	 * the profile's user name before handleLoginResponse runs.
	 */
	public void completeLogin() {
		try {
			JSONObject origObj = pendingLoginData;
			normalizeRole(origObj);
			origObj.put("email", userInfo.getUserName());
			Log.d("", "XAPIEmail:::"+userInfo.getUserName());
			handleLoginResponse(origObj);
			S("SUCCESSFUL LOGIN");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The background step posts the profile JSON with optional fields removed; the main-thread
	 * step either reports an error, finishes the login for a returning user, or asks for terms of
	 * use for a different user.
	 */
	public void requestLogin(final DeviceProfile adeviceProfile,
			final Boolean includeOrganizationCode,
			final Boolean includeDeviceInfo, final boolean loginDetails) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPostExecute(Void result) {
				if (response != null) {
					// Stored before the error check, so completeLogin and isSameUser see even a
					// rejected response.
					pendingLoginData = response;

					if (response.has("error")) {

						String errorString = response.optString("error");
						String message = response.optString("message");
						a("INITIALIZE_EXCEPTION_HANLDER",
								errorString, message);
						LoadingDialog.getInstance().dismiss();
						// Returning here skips the dismiss call at the end.
						return;
					} else {
						// Marks the response with the alternate URL and the model type, 1 for none
						// and 2 for an alternate URL, so a later login can compare model types.
						if (rapplesEnabled) {
							try {
								String altServiceURL = adeviceProfile
										.getExtraInfo();
								response.put("altServiceURL", altServiceURL);
								if (altServiceURL.equals("")) {
									response.put("rapplesModelType", 1);
								} else {
									ApiUrls.setBaseUrl(altServiceURL);
									response.put("rapplesModelType", 2);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							ApiUrls.setBaseUrl(AppConstants2.serviceBasePathKey);
						}
						Log.d("", "username temp"+adeviceProfile.getUserName());
						// For a new user, completeLogin is left for a later call, and
						// pendingLoginData keeps the response until then.
						if (!isSameUser(pendingLoginData, previousLoginData)) {
							S("clearPreferencesOFFingerprintAndTermsAndServices");
							S("SHOW_TERMSOFUSE");
						} else {
							completeLogin();
						}

					}
				} else {
					resetServiceUrl();
					a("LOGIN_FAILED", "0");
				}
				LoadingDialog.getInstance().dismiss();
				super.onPostExecute(result);
			}

			JSONObject response = null;

			@Override
			protected Void doInBackground(Void... params1) {

				ApiClient apiClient = new ApiClient();
				String altServiceURl = adeviceProfile.getExtraInfo();

				if (rapplesEnabled) {
					if (!altServiceURl.equals("")) {
						ApiUrls.setBaseUrl(altServiceURl);
					}
				}

				JSONObject obj = null;
				try {
					obj = new JSONObject(adeviceProfile.toJSON());
					// Computed before rapplesModelType is removed from the request; a changed
					// model type clears the session id before posting.
					Boolean isRapplesViaStorage = needsRapplesUpdate(obj,
							previousLoginData);
					if (obj.has("rapplesModelType")) {
						obj.remove("rapplesModelType");
					}
					if (isRapplesViaStorage) {
						SessionState.getInstance().setSessionId("");
					}
					// The caller's flags decide whether organizationCode and deviceInfo leave the
					// device in the request.
					if (!includeOrganizationCode)
						obj.remove("organizationCode");
					if (!includeDeviceInfo)
						obj.remove("deviceInfo");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// If the profile JSON failed to parse, obj is null, the call below throws, and the
				// response becomes null.
				try {
					String xmlResponse = apiClient.postBody(ApiUrls.baseUrl
							+ "/user/login/", obj.toString(), null);

					// Keeps the text from the first "{" through the last "}", so
					// "<r>{\"a\":1}</r>" parses as {"a":1}; with no "{" the substring throws and
					// the response is null.
					int startIndex = xmlResponse.indexOf("{");
					int lastIndex = xmlResponse.lastIndexOf("}") + 1;

					String xml1 = xmlResponse.substring(startIndex, lastIndex);

					response = new JSONObject(xml1);
				} catch (Exception e) {
					// Any failure restores the default base URL that an alternate URL may have
					// replaced.
					resetServiceUrl();
					e.printStackTrace();
					response = null;
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Adds orgCode to the caller's JSON object itself before posting to /user/register/.
	 */
	public void register(final JSONObject params, final String organizationCode) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPostExecute(Void result) {
				LoadingDialog loadingDialog = LoadingDialog.getInstance();
				if (loadingDialog != null) {
					loadingDialog.hide();
				}

				if (response != null) {
					if (response.has("error")) {

						String errorString = response.optString("error");
						String message = response.optString("message");
						a("INITIALIZE_EXCEPTION_HANLDER",
								errorString, message);
						// The loading dialog was already hidden above, so returning early skips
						// only the dismiss call.
						return;
					} else
						S("SIGNUP_SUCCESSFUL");
				} else {
					S("SIGNUP_FAILED");
				}
				LoadingDialog.getInstance().dismiss();
				super.onPostExecute(result);
			}

			JSONObject response = null;

			@Override
			protected Void doInBackground(Void... params1) {

				ApiClient apiClient = new ApiClient();

				try {
					params.put("orgCode", organizationCode);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					String xmlResponse = apiClient.postBody(ApiUrls.baseUrl
							+ "/user/register/", params.toString(), null);

					int startIndex = xmlResponse.indexOf("{");
					int lastIndex = xmlResponse.lastIndexOf("}") + 1;

					String xml1 = xmlResponse.substring(startIndex, lastIndex);

					response = new JSONObject(xml1);
				} catch (Exception e) {
					e.printStackTrace();
					response = null;
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Reads "error" as an int, where a non-numeric value becomes 0. A repeat login of the stored
	 * user whose model type did not change updates the stored data; anything else clears the local
	 * state and saves fresh data.
	 */
	public void handleLoginResponse(JSONObject jsonObject) {
		if (jsonObject.has("error")) {
			int errorInt = jsonObject.optInt("error");

			String message = jsonObject.optString("message");
			a("INITIALIZE_EXCEPTION_HANLDER", errorInt, message);
			return;
		}
		String clientUserId = "";
		String serverUserId = "";
		try {
			clientUserId = jsonObject.getString("userId");
			ReaderState.selectedPath = clientUserId;
			Log.d("Deeplinking", "previousUSerLoginData---" + previousLoginData);
			if (previousLoginData != null) {
				serverUserId = previousLoginData.getString("userId");
			}

		} catch (JSONException e2) {
			e2.printStackTrace();
			return;
		}

		// needsRapplesUpdate reads previousLoginData before the new-user branch clears it.
		Boolean isRapplesCheckViaStorage = needsRapplesUpdate(jsonObject,
				previousLoginData);
		if (clientUserId.equals(serverUserId) && serverUserId != ""
				&& clientUserId != "" && !(isRapplesCheckViaStorage)) {

			userChanged = false;
			try {
				String token = "";
				if (jsonObject.has("accessToken")) {
					token = jsonObject.getString("accessToken");
				}

				// Marking the data logged in before storing it means a later LOGIN_DATA_FETCHED
				// gives a logged-in profile.
				jsonObject.put("loggedIn", true);
				deleteUserImage();
				appSession.addObserver(this);
				appSession.updateLoginData(jsonObject);

				SessionState.getInstance().setSessionId(token);

				if (jsonObject.has("altServiceURL")) {
					String serviceURL = jsonObject.getString("altServiceURL");
					appSession.updateAltServiceUrl(serviceURL);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Registers again so the refreshed login state reaches update.
			refreshSession();

		} else {
			// Another user or model type: clear the bookshelf sort, the
			// subject filter and the download state
			S("clearBookshelfSort");
			S("clearSubjectFilter");
			
			DownloadManagerProxy downloadManagerProxy = (DownloadManagerProxy) AppFacade
					.getInstance().j("DOWNLOAD_PROXY");

			if (downloadManagerProxy != null) {
				downloadManagerProxy.refreshSync();
			}

			if (AppRuntime.getInstance().downloadReceiver != null) {

				Bundle resultData = new Bundle();

				AppRuntime.getInstance().downloadReceiver.send(130, resultData);
			}

			appSession.clearAllData(true);

			// userChanged becomes true only when previous login data was present, so a first login
			// does not count as a change.
			if (serverUserId != "") {
				userChanged = true;
			}

			previousLoginData = null;

			if (jsonObject != null) {
				appSession.addObserver(this);

				try {
					jsonObject.put("loggedIn", true);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// The stored image directory is wiped only for a real change of user.
				if (userChanged) {
					deleteUserImageDir();
				}
				appSession.saveLoginData(jsonObject);
			}
		}
	}

	/**
	 * With both flags on, it compares the int rapplesModelType of the two objects, for example 1
	 * against 2 gives true. A missing key or a null previous object throws inside the try and
	 * gives false.
	 */
	private Boolean needsRapplesUpdate(JSONObject originalDS,
			JSONObject previousDS) {

		if (rapplesEnabled && rapplesCheckEnabled) {
			int clientModelType, modelType;
			try {
				modelType = previousDS
						.getInt("rapplesModelType");
				clientModelType = originalDS
						.getInt("rapplesModelType");
				if (modelType != clientModelType) {
					return true;
				} else {
					return false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Builds the base string METHOD&encodedUrl&pairs, where each key and value is stripped and
	 * encoded. The "=" between them becomes "%3D" and the "&" between pairs becomes "%26", so the
	 * fields email=e and userId=7 give "POST&<url>&email%3De%26userId%3D7". A null value is signed
	 * as "null". The HMAC of that string is returned Base64-encoded.
	 */
	public String signRequest(String signingKey, String macAlgorithm,
			String httpRequestMethod, String serviceUrl,
			SortedMap<String, String> paramsToSign)
			throws InvalidKeyException, NoSuchAlgorithmException,
			UnsupportedEncodingException {
		String signatureData = "";
		try {

			SecretKeySpec signingKeySpec = new SecretKeySpec(
					signingKey.getBytes(), macAlgorithm);
			Mac mac = Mac.getInstance(signingKeySpec.getAlgorithm());
			mac.init(signingKeySpec);

			StringBuilder data = new StringBuilder(urlEncode(httpRequestMethod));
			data.append(parameterSeparator);
			data.append(urlEncode(serviceUrl));
			data.append(parameterSeparator);

			Iterator<Map.Entry<String, String>> iterator = paramsToSign
					.entrySet().iterator();
			int count = 0;
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				count++;
				data.append(urlEncode(StringUtils
						.strip((String) entry.getKey())))
						.append(URLEncoder.encode(keyValueSeparator, encoding))
						.append(urlEncode(StringUtils
								.strip(String.valueOf(
										entry.getValue()))));
				// count stops a separator from being added after the last pair.
				if (count < paramsToSign.size())
					data.append((URLEncoder.encode(parameterSeparator, encoding)));
			}

			byte[] rawHmac = mac.doFinal(data.toString().getBytes());

			// Base64 encode the HMAC
			byte[] encodedBytes = Base64.encodeBase64(rawHmac);
			signatureData = new String(encodedBytes);

		} catch (Throwable thrown) {
			// Rethrows the original throwable unchanged, so the declared checked exceptions reach
			// the caller as themselves.
			throw rethrowUnchecked(thrown);
		}
		
		return signatureData;
	}

	/**
	 * Posts the form with the deviceId header on a background task. A null or empty reply returns
	 * silently without notifying OPReader; an error reply or unparsable JSON sends
	 * OP_INVALID_USER_DATA.
	 */
	private void loginWithParams(final List<NameValuePair> params) {

		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				if (result == null || result.equals("")) {
					return;
				}
				try {
					JSONObject originalObj = new JSONObject(result);
					if (originalObj.has("error")) {

						String errorString = originalObj.optString("error");
						String message = originalObj.optString("message");
						a("INITIALIZE_EXCEPTION_HANLDER",
								errorString, message);
						OPReader.notifyObservers(OPReader.TYPE_ERROR, new OPEvent(OPReaderObserver.OP_INVALID_USER_DATA, "User Login Failed"));
						return;
					}else {
						// Saves the session before handling the response, so the stored key and
						// user id match the accepted login.
						saveSession(userModel, preferences);
						normalizeRole(originalObj);
						handleLoginResponse(originalObj);
						S("SUCCESSFUL LOGIN");
						OPReader.notifyObservers(OPReader.TYPE_MESSAGE, new OPEvent(OPReaderObserver.OP_USER_DATA_RECEIVED, "User Login Successful"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					OPReader.notifyObservers(OPReader.TYPE_ERROR, new OPEvent(OPReaderObserver.OP_INVALID_USER_DATA, "User Login Failed"));
				}
			}

			@Override
			protected String doInBackground(Void... arg0) {

				ApiClient apiClient = new ApiClient();
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("deviceId", deviceId);
				String response = apiClient.postForm(ApiUrls.baseUrl
						+ "authentication", params, null, headers);

				return response;
			}

		}.execute();

	}

	
	/**
	 * The cast to T is erased at runtime, so any throwable passes through without wrapping; the
	 * RuntimeException return type lets callers write "throw".
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable)
            throws T {
        throw (T) throwable;
    }

	
    /**
     * Walks depth-first. A directory is deleted only if its listing was empty, so one whose
     * children were just removed stays, and any file named OpenPageDatabase.db is kept.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null)
        {
        	if (fileOrDirectory.isDirectory()) {
	            String[] children = fileOrDirectory.list();
	            for (int i = 0; i < children.length; i++)
	            {
	                deleteRecursive(new File(fileOrDirectory, children[i]));
	            }
	            if( children.length ==0){
	            	fileOrDirectory.delete();
	            }
	        }
	        else if(!fileOrDirectory.getName().equals("OpenPageDatabase.db")){
	        	fileOrDirectory.delete();
	        }
        }
        
    }
}
