/*
 * Central mediator that turns login, logout, network, upload, version and error notifications into
 * user proxy calls, bookshelf launches, dialogs, toasts and observer events. b(...) must run
 * first, because it stores the Context from the body and creates the UserProxy and the capped back
 * history that a() and the handlers use. Login state lives in loggedIn: login() sets it when the
 * stored session matches and openBookshelfView() clears it. The "SUCCESSFUL LOGIN" handler sets it
 * again and reloads the library, but only for the first success after it was cleared. Server error
 * codes go through handleErrorCode, which maps them to messages.
 */
package com.tordenex.main.mediator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import c.a.a.a.b.g;
import c.a.a.a.c.b.a_2;

import app.core.LoadingDialog;
import app.reader.bridge.JsBridgeManager;
import app.upload.AnnotationUploader;
import app.util.Analytics;

import com.taldatra.openpage.R;
import com.taldatra.util.ActivationChecker;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.main.DataManager;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.ReaderState;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.NavigationHistory;
import com.tordenex.main.model.StatementSender;
import com.tordenex.main.model.UserDataModel;
import com.tordenex.main.model.UserProxy;
import com.tordenex.overview.BookmarkView;
import com.tordenex.reader.webbridge.JsBridge;

import java.util.ArrayList;

public class ApplicationMediator extends c.a.a.a.c.c.a_2 implements c.a.a.a.b.e {
	private BookmarkView overview;
	/**
	 * Set from the body in b(...) or through setContext. Preferences, resources, dialogs and
	 * activity starts all go through it, and dialogs appear only when it is an Activity.
	 */
	private Context context;
	/**
	 * Becomes true after a matching stored session in login() or after the first "SUCCESSFUL
	 * LOGIN"; becomes false in openBookshelfView(). launchBookshelfIfLoggedIn() reads it.
	 */
	private boolean loggedIn;
	/**
	 * Created only in b(...), so every method that uses it relies on b having run first.
	 */
	private UserProxy userProxy;
	
	// Back navigation history, capped by backHistorySizeLimit
	private NavigationHistory backHistory;

	public NavigationHistory getBackHistory() {
		return backHistory;
	}

	public BookmarkView getOverview() {
		return overview;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	/**
	 * Every name listed here has its own branch in a(g). Names must match exactly, including the
	 * space in "SUCCESSFUL LOGIN".
	 */
	@Override
	public String[] c() {
		String result[] = {
				"BOOK_UPDATED",
				"LOGIN_STATE_FETCHED",
				"USER_LOGGED_OUT",
				"USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED",
				"UPLOAD_STATUS_CHANGE",
				"NETWORK_CONNECTIVITY_CHANGE",
				"APPLICATION_VERSION_NOT_SUPPORTED",
				"clearSubjectFilter",
				"HANDLE_ERROR_CODES",
				"clearBookshelfSort",
				"SUCCESSFUL LOGIN",
				"clearPreferencesOFFingerprintAndTermsAndServices",
				"LOGIN_SERVICE_ERROR"
				
		};
		

		return result;
	}

	@Override
	public void a(String name) {
		this.a_4 = name;
	}

	/**
	 * Passes the data scheme values to the user proxy.
	 */

	public void updateUserProxy(String apiLevel,String sdkVersion){
		userProxy.initDataScheme(apiLevel, sdkVersion);
	}
	/**
	 * userProxy is handed to the facade only when d("USER_PROXY") returns false.
	 * subscribeToSession() runs on every call, including each rerun from StartupCommand.
	 */
	@Override
	public void a() {
		
		

			
		a_2 mediator = AppFacade.getInstance();
		Boolean isRegistered = mediator.d("USER_PROXY");
		if(!isRegistered){
			AppFacade.getInstance().a(userProxy);
			
		}
		
		userProxy.subscribeToSession();
			

		if(ReaderFlags.isSearchEnabled)
			if(!mediator.c("BookshelfViewMediator"))
			mediator.a(new BookshelfMediator(this.context));
	}

	public ApplicationMediator(Context context) {
		super("ApplicationMediator", context);
	}

	public void setOverview(BookmarkView overview) {
		this.overview = overview;
	}

	/***
	 * Compares the stored session with the given user data. If it is unchanged
	 * the user is treated as logged in; otherwise the login is started when
	 * the network is available.
	 * 
	 * @param userDataModel
	 */

	public void login(UserDataModel userDataModel) {
		
		
		// Session data lives in the private "sessionKey" preferences file. Missing keys read as
		// empty strings, and the same SharedPreferences object is later handed to startLogin.
		SharedPreferences sharedPreference = context.getSharedPreferences(
				"sessionKey", Context.MODE_PRIVATE);
		
		String currentDeviceId = AppUtils.getInstance().getAndroidId(context);

		String sharedPrefSessionKey = sharedPreference.getString("sessionKey","");
		String sharedPrefUserId = sharedPreference.getString("userId","");
			
		//In case user tries to login with credentials which havent changed from last session
		if(sharedPrefSessionKey.equals(userDataModel.getSessionKey()) && sharedPrefUserId.equals(userDataModel.getUserId())){
			// A matching stored session makes no network call and notifies observers with
			// OP_USER_DATA_RECEIVED at once. A null session key or user id in the model never
			// matches, since String.equals(null) returns false.
			this.loggedIn = true;
			OPReader.notifyObservers(OPReader.TYPE_MESSAGE,
					new OPEvent(OPReaderObserver.OP_USER_DATA_RECEIVED,"User Already Logged In"));
				
			return;
		}
				
		// Any stored value, even one belonging to another user, resets the bookshelf mediator and
		// loggedIn before the new login starts.
		if(sharedPrefSessionKey.length()>0 || sharedPrefUserId.length()>0)
			openBookshelfView();

		// loggedIn is not set on this path; it changes when the "SUCCESSFUL LOGIN" notification
		// arrives. When offline, observers get OP_NO_INTERNET_CONNECTION with the localized
		// message and startLogin is not called.
		if (ActivationChecker.isNetworkAvailable(context.getApplicationContext())) {
			userProxy.setDeviceId(currentDeviceId);
			userProxy.startLogin(userDataModel, sharedPreference);
		}  
		else 
		{
			
			OPReader.notifyObservers(OPReader.TYPE_ERROR,
					new OPEvent(OPReaderObserver.OP_NO_INTERNET_CONNECTION,context
							.getResources().getString(
									R.string.op2_COMMON_INTERNET_NOT_AVAILABLE)));

		}

	}

	/**
	 * Re-registers the bookshelf view mediator when a previous session exists
	 */
	private void openBookshelfView() {

		if(ReaderFlags.isSearchEnabled) {
		// Clearing the flag lets the next "SUCCESSFUL LOGIN" pass its !loggedIn check and reload
		// the library for the incoming user.
		this.loggedIn = false;
		a_2 mediator = R0();
		// An existing "BookshelfViewMediator" is passed to g before a new BookshelfMediator built
		// from this.context is passed in.
		if (mediator.c("BookshelfViewMediator")) {
			mediator.g("BookshelfViewMediator");
		}

		mediator.a(new BookshelfMediator(this.context));
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The body is cast to Context, so any other type throws ClassCastException. Each call creates
	 * a new UserProxy and NavigationHistory and replaces the previous ones.
	 */
	@Override
	public void b(String name, Object body) {
		super.b(name, body);
		this.context = (Context) body;
		if(context != null) {
			DataManager.createInstance(context);
		}
		userProxy = new UserProxy("USER_PROXY");
		Log.d("reader", "application mediator initiated");
		backHistory = new NavigationHistory();
		// The capacity comes from the backHistorySizeLimit integer resource, so it follows the
		// active resource configuration.
		int historySize = this.context.getResources().getInteger(R.integer.backHistorySizeLimit);
		backHistory.setCapacity(historySize);
	}

	/**
	 * Dispatches on the notification name. The BOOK_UPDATED check stands outside the else-if
	 * chain, but the names are distinct, so at most one branch runs per notification.
	 */
	@Override
	public void a(g notification) {
		Log.d("Logout", "Application Mediator---"+notification.getName());
		String name=notification.getName();
		// The body must be a String, because it becomes the analytics event label.
		if (name.equals("BOOK_UPDATED")) {			
			Log.d("Logout", "Application Mediator--checkUserLoginState--"+notification.getBody());
			Analytics.sendEventWithLabel("Bookshelf",
					"Book Updated", (String) notification.getBody());
		}
		
		if (name.equals("LOGIN_STATE_FETCHED")) {
			Log.d("Logout", "Application Mediator--checkUserLoginState--"+notification.getBody());
			// While c("DataSchemeMediator") returns false, the Boolean body decides whether the
			// bookshelf opens. Otherwise "launchWithDataScheme" is passed to S, and the bookshelf
			// is not launched from here.
			if(!R0().c("DataSchemeMediator")){
			Log.d("Deeplinking", "ApplicationMediator--LoginStateFetched--if");	
			launchBookshelf((Boolean) notification.getBody());
			}
			else{
				Log.d("Deeplinking", "ApplicationMediator--LoginStateFetched--else");	
				S("launchWithDataScheme");
			}
			
		}else if (name.equals("USER_LOGGED_OUT")) {
			// The body is unboxed, so a null body throws NullPointerException here.
			boolean userStatus = (Boolean) notification.getBody();
			Log.d("deeplinking", "userLoggedOut notification, userStatus: " + userStatus);
			userProxy.setLoggedIn(userStatus);
			Analytics.sendEvent("Application", "Logged Out");
		} else if (name.equals("USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED")) {
			userProxy.setLoggedIn(false);
		} 
		else if (name.equals("UPLOAD_STATUS_CHANGE")) {
			
			// The body is forwarded unchanged. The object under "UPLOAD_PROXY" must be an
			// AnnotationUploader, or the cast fails.
			AnnotationUploader uploader = (AnnotationUploader) R0()
					.j("UPLOAD_PROXY");
			uploader.handleServiceResult(notification.getBody());
		} else if (name.equals("NETWORK_CONNECTIVITY_CHANGE")) {
			// Skipped entirely while there is no context, because the connectivity check needs
			// one.
			if(context != null)
			{
				JsBridge bridge = JsBridge.getInstance();
				JsBridgeManager jsBridgeManager = JsBridgeManager.getInstance();
				Boolean connected = false;
			
				if (ActivationChecker.isNetworkAvailable(context.getApplicationContext())) {
					connected = true;
					
					a_2 facade = R0();
					// flushAll runs only when the network is available at this notification and
					// only if "ANALYTICS_PROXY" is found. Going offline flushes nothing.
					if(facade.d("ANALYTICS_PROXY")) {
					StatementSender proxy = (StatementSender) facade.j("ANALYTICS_PROXY");
					proxy.flushAll();
					}
				} else {
					connected = false;
				}
				
				// Both bridges receive the same status, each only if its singleton exists.
				if(bridge != null) {
					bridge.sendNetworkStatusChange(connected);
				}
				
				if(jsBridgeManager != null) {
					jsBridgeManager.notifyConnectionChange(connected);
				}
			}
		} else if (name.equals("APPLICATION_VERSION_NOT_SUPPORTED")) {
			// A visible loading dialog is hidden before the upgrade prompt appears.
			if(LoadingDialog.getInstance()!=null){
				LoadingDialog.getInstance().hide();
			}

			String message = context.getResources().getString(R.string.op2_SERVICE_ERROR_APP_UPGRADE);
			
			Object obj = notification.getBody();
			// A non-empty body replaces the default upgrade text; a null or empty body keeps the
			// resource string.
			if (obj != null && obj.toString().length() > 0) {
				message = obj.toString();
			}
			Log.d("VERSION_NOT_SUPPORTED","APPLICATION_VERSION_NOT_SUPPORTED");
			final String bodyInfo="";
			final String infoMessage= message ;
			// These final copies are captured by the Runnable below, which builds the dialog on
			// the Activity's UI thread, since dialogs must be created there.
			String pBody=notification.a();
			final String versionInfo3 = pBody;
			//if the context is an activity context
			if(context instanceof Activity) {
				((Activity)context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						showVersionNotSupportedDialog(bodyInfo,infoMessage,versionInfo3);						
					}
				});
				
			}
			else if (ReaderFlags.isSearchEnabled) { // context is not an activity
				// For a context that is not an Activity, observers get OP_APP_UPGRADE_ERROR_CODE
				// with the message, but only with search enabled; otherwise nothing is shown.
				OPReader.notifyObservers(
						OPReader.TYPE_ERROR,
						new OPEvent(OPReaderObserver.OP_APP_UPGRADE_ERROR_CODE,message));
			}
		}else if (name.equals("clearSubjectFilter")) {
			clearSubjectFilterPreferences();
		}else if (name.equals("HANDLE_ERROR_CODES")) {
			// The body must be the server error code as a String; handleErrorCode maps it.
			String errorCode = (String)notification.getBody();
			handleErrorCode(errorCode);
			}
		else if (name.equals("clearBookshelfSort")) {
			clearSortPreferences();
		} else if (name.equals("clearPreferencesOFFingerprintAndTermsAndServices")) {
			clearFingerprintAndTermsPreferences();
		} else if (name.equals("SUCCESSFUL LOGIN")) {
				
				// Only the first success after loggedIn was cleared has any effect. Repeated
				// notifications are ignored until openBookshelfView() clears the flag again.
				if(!loggedIn)
				{
				loggedIn = true;	
				ReaderFlags.isPageAnimated = false;
				refreshLibrary();
				
				}

		}
		else if(name.equals("LOGIN_SERVICE_ERROR")) {
			// Handled like HANDLE_ERROR_CODES, except that a visible loading dialog is hidden
			// before the code is handled.
			if(LoadingDialog.getInstance()!=null){
				LoadingDialog.getInstance().hide();
			}
			String errorCode = (String)notification.getBody();
			handleErrorCode(errorCode);
		
		}
	}

	/**
	 * Shows error dialog box for errors in Login service
	 * @param title :Title of dialog box
	 * @param message :message to display describing error
	 */
	private void showErrorDialog(String title,String message) {
		// Used for codes 17 and 18 when search is disabled. Its single button only dismisses.
		// Without an Activity context the message is shown as a toast instead.
		if (!(context instanceof Activity)) {
			AppUtils.showToast(context, message, Toast.LENGTH_LONG);
			return;
		}
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setNeutralButton(context.getString(R.string.op2_COMMON_OK_CAPS), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.show();
	}
	/**
	 * Refreshes the library after a login
	 */
	private void refreshLibrary() {
		a_2 facade = R0();
		// The BookshelfManager here is the one StartupCommand adds as "LIBRARY_PROXY". When
		// d("LIBRARY_PROXY") returns false, the reload is skipped without notice.
		if(facade.d("LIBRARY_PROXY")) {
			
			BookshelfManager booksModel = (BookshelfManager) facade.j("LIBRARY_PROXY");
			booksModel.reloadUser();
			
		}
	}
	/**
	 * Method to clear the sort preferences stored 
	 */
	private void clearSortPreferences() {
		SharedPreferences sortPrefernce = context
				.getSharedPreferences("sortType" , Context.MODE_PRIVATE);
		SharedPreferences.Editor bookShelfSortPrefernceEditor = sortPrefernce.edit();
		// commit() writes synchronously, so the cleared sort type is on disk before this handler
		// returns.
		bookShelfSortPrefernceEditor.clear().commit();
	}
	
	/**
	 * Method to clear the terms of service preferences and the fingerprint popup
	 * preferences 
	 */
	private void clearFingerprintAndTermsPreferences() {
		// Mode 0 is MODE_PRIVATE, and the whole "TermsOfService" file is cleared.
		SharedPreferences fingerprintAndTermsServicePrefernces = context
				.getSharedPreferences("TermsOfService",
				0);
		SharedPreferences.Editor fingerprintAndTermsPrefernceEditor = fingerprintAndTermsServicePrefernces.edit();
		fingerprintAndTermsPrefernceEditor.clear().commit();
		
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor fingerprintEditor = sharedPreferences.edit();				
		// In the default preferences only these two fingerprint popup keys are removed; all other
		// default preferences are kept.
		fingerprintEditor.remove("FINGERPRINT_POPUP_PREFERNCE_VALUE");
		fingerprintEditor.remove("FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE");
		fingerprintEditor.commit();
	}
	
	/**
	 * Method to clear the subject preferences stored 
	 */
	private void clearSubjectFilterPreferences() {
		// Drops every stored subject filter, not just one entry.
		SharedPreferences subjectPrefernces = context
				.getSharedPreferences("subjectFilter",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor subjectPrefernceEditor = subjectPrefernces.edit();
		subjectPrefernceEditor.clear().commit();
	}
	
	/**
	 *  Launches the bookshelf if the user is logged in.
	 */
	public void launchBookshelfIfLoggedIn() {
		launchBookshelf(loggedIn);
	}
	
	/**
	 * This method launch the OP Bookshelf module. 

	 */
	private void launchBookshelf(Boolean logginState) {
		// Any exception is printed and does not reach callers. This includes a
		// NullPointerException from a null logginState or a null user info.
		try {
			if (logginState) {
				Log.d("DataScheme", "ApplicationMediator--launch bookshelf");
				ReaderState.selectedPath = userProxy.getUserInfo().getId();
				Intent launchBookShelf = new Intent(context,
						BookshelfActivity.class);
			
				BookshelfMediator viewMediator = (BookshelfMediator) R0().i(
								"BookshelfViewMediator");
				// NEW_TASK is set on both branches, which startActivity needs when the context is
				// not an Activity. The deleteDownloadContent extra is added from isUserChanged()
				// only when i("BookshelfViewMediator") returns null. If that extra is true, the
				// help overlay is also marked as not shown.
				if (null != viewMediator) {
						launchBookShelf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					
						launchBookShelf
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Boolean deleteDownloadContent = userProxy.isUserChanged();
						launchBookShelf.putExtra("deleteDownloadContent",deleteDownloadContent);
						if(deleteDownloadContent)
							AppUtils.setHelpOverlayShown(context,false);
					
				}
				// In offline mode the intent is built but never started.
				if(!ReaderFlags.isOfflineMode)
					context.startActivity(launchBookShelf);

			} else {
				Log.d("Logout", "launch login");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the user data and the data scheme lists to the user proxy.
	 */

	public void sendUserData(String userData, ArrayList<String> dataSchemeHost,
			ArrayList<String> dataSchemePath) {

		// Forwarded unchanged; userProxy must exist, so b(...) has to have run first.
		userProxy.initDataSchemeLists(userData, dataSchemeHost, dataSchemePath);

	}
	
	/**
	 * Maps a server code string to an internal code, then maps that code to a message. For
	 * example, "1" gives 17. With search enabled, errMsg becomes the invalid-credentials text and
	 * observers get type 101 with code 1. Without search, a dialog appears instead and errMsg
	 * stays empty, so no toast follows. An unknown code such as "99" stays -1 and nothing is
	 * shown. A null code throws NullPointerException at the switch.
	 */
	public void handleErrorCode(String errorCodeStr) {
		// Contexts that are neither an Activity nor an Application make this call do nothing.
		if(context instanceof Activity || context instanceof Application) {
			int returnedErrCode = -1;
			switch (errorCodeStr) {
			case "0": returnedErrCode = 19; break;
			case "1": returnedErrCode = 17; break;
			case "2": returnedErrCode = 18; break;
			case "6": returnedErrCode = 5; break;
			case "7": returnedErrCode = 7; break;
			case "9": returnedErrCode = 4; break;
			case "-1": returnedErrCode = 0; break;
			case "23": returnedErrCode = 23; break;
			case "28": returnedErrCode = 2; break;
			case "29": returnedErrCode = 24; break;
			case "30": returnedErrCode = 25; break;
			case "31": returnedErrCode = 28; break;
			case "32": returnedErrCode = 26; break;
			case "35": returnedErrCode = 21; break;
			case "36": returnedErrCode = 22; break;
			case "51": returnedErrCode = 20; break;
			case "53": returnedErrCode = 1; break;
			case "55": returnedErrCode = 13; break;
			case "56": returnedErrCode = 8; break;
			case "57": returnedErrCode = 9; break;
			case "58": returnedErrCode = 6; break;
			case "59": returnedErrCode = 3; break;
			case "60": returnedErrCode = 11; break;
			case "61": returnedErrCode = 10; break;
			case "62": returnedErrCode = 14; break;
			case "002": returnedErrCode = 27; break;
			case "119": returnedErrCode = 16; break;
			case "120": returnedErrCode = 12; break;
			case "138": returnedErrCode = 15; break;
			default: break;
			}
			String errMsg = "";
			switch (returnedErrCode) {
			case 0: 
				errMsg = context.getResources().getString(R.string.op2_SERVICE_ERROR_SESSION_EXPIRED); break;
			case 1: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_INVALID_INVITE); break;
			case 2: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_INVALID_SUBSCRIPTION); break;
			case 3: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_EMAIL_DOESNT_MATCH); break;
			case 4: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_INVALID_GROUP_ID); break;
			case 5: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_NO_GROUP_DETAIL_FETCHED); break;
			case 6: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_SUBSCRIPTION_NOT_FOUND); break;
			case 7: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_GROUP_NOT_JOINED); break;
			case 8: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_INVALID_GROUP_CODE); break;
			case 9: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_ACCESS_LEVEL_NOT_FOUND); break;
			case 10: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_INVITE_EMAIL_NOT_FOUND); break;
			case 11: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_INVALID_GROUP); break;
			case 12: 
				errMsg = context.getString(R.string.op2_COMMON_REVOKED_MSG); break;
			case 13: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_GROUP_ALREADY_JOINED); break;
			case 14: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_INVALID_USER); break;
			case 15: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_INVALID_OPERATION); break;
			// Code 16 yields a message only with search enabled; otherwise it produces no output.
			case 16:	
				if (ReaderFlags.isSearchEnabled) {
					errMsg = context.getString(R.string.op2_outdated);
				}
				break;
			// Without search, codes 17 and 18 show a dialog directly and leave errMsg empty, so no
			// toast is added on top of the dialog.
			case 17: 
				if(ReaderFlags.isSearchEnabled)
				{
					errMsg = context.getString(R.string.op2_SERVICE_ERROR_INVALID_USERNAME_OR_PASSWORD);
				}
				else
				{ 
					showErrorDialog(context.getString(R.string.op2_SERVICE_ERROR_LOGIN), context.getString(R.string.op2_SERVICE_ERROR_INVALID_USERNAME_OR_PASSWORD));
				}
				break;
			case 18: 
				if(ReaderFlags.isSearchEnabled)
				{
					errMsg = context.getString(R.string.op2_SERVICE_ERROR_MAX_DEVICES_ALREADY_REGISTERED);
				}
				else
				{ 
					showErrorDialog(context.getString(R.string.op2_LOGIN_ALERT_BTN_CONFIRM), context.getString(R.string.op2_SERVICE_ERROR_MAX_DEVICES_ALREADY_REGISTERED));
				}
				break;
			case 19: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_LOGIN_FAILED); break;
			case 20: 
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_TERMS_AND_CONDITION_ERROR); break;
			case 21:
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_USERNAME_ALREADY_EXISTS);
				break;
			case 22:
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_ORGANIZATIONCODE_INVALID);
				break;
			case 23:
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_USERNAME_DOESNT_EXIST);
				break;
			case 24:
				errMsg = context.getString(R.string.op2_SERVICE_ERROR); break;
			case 25:
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_MAIL_FAILURE);
				break;
			case 26:
			// Server codes "32" and "002" both end here with the authentication-failed text.
			case 27:
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_AUTHENTICATION_FAILED);
				break;
			case 28:
				errMsg = context.getString(R.string.op2_SERVICE_ERROR_RECOVERYCODE_INVALID);
				break;
			default:
				break;
			}
			if(errMsg.length() > 0) {
				if(ReaderFlags.isSearchEnabled) {
					// Observers receive the original server code parsed as an int, not the
					// internal code. So "002" arrives as 2 and "-1" arrives as -1.
					int errorCodeBTS = Integer.parseInt(errorCodeStr);
					OPReader.notifyObservers(
							101, new OPEvent(errorCodeBTS, errMsg));
				}
				else {
				AppUtils.showToast(context, errMsg, Toast.LENGTH_LONG);
				}
			}
		}
	}
	
	private void showVersionNotSupportedDialog(String header, String infoMessage, final String versionInfo) {
		
		// The dialog is not cancelable, so back presses and outside taps cannot dismiss it; OK is
		// the only way to close it.
		new AlertDialog.Builder(context)
			.setTitle(header)
			.setMessage(infoMessage)
			.setCancelable(false)
			.setPositiveButton(context.getString(R.string.op2_COMMON_OK_CAPS),new DialogInterface.OnClickListener(){

	       @Override
	       public void onClick(DialogInterface dialog, int which){

	           String appName=context.getPackageName();

	           // The package name selects the store listing, and the market scheme is tried first.
	           try{

	               context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+appName)));

	           }catch(ActivityNotFoundException anfe){
  
	               // no store app to handle the market link, open the web page instead

	               context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+appName)));
	           }
	       }
	   })
			.show();
		
		
		
	}
}
