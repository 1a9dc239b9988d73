/*
 * Static entry point for the reader library: callers run init with a context and one of the five
 * environment names, register observers, then use the launch, fetch, sync and delete methods,
 * which forward to AnalyticsConfig. Most calls check, in order, the shared initialized flag,
 * AnalyticsConfig's logged-in state and then their arguments. The first check that fails is
 * reported as a TYPE_ERROR event through notifyObservers and the call is not forwarded. Since most
 * forwarding methods return void, observers are the only channel for these failures. The observer
 * list and the initialized flag are static and shared by all callers.
 */
package com.tordenex.main;

import android.content.Context;

import app.controller.AnalyticsConfig;

import com.taldatra.util.AssetPropertiesConfig;
import com.tordenex.main.model.UserDataModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Facade for Reader Interaction
 * 
 **/
public class OPReader {
	
	public static final String OP_ENVIRONMENT_PREDEV = "PreDev";
	public static final String OP_ENVIRONMENT_DEV = "DEV";
	public static final String OP_ENVIRONMENT_QA = "QA";
	public static final String OP_ENVIRONMENT_STAG = "Stag";
	public static final String OP_ENVIRONMENT_PROD = "Prod";
	
	public static final String OP_MODULE_FR = "FocussedReview";
	public static final String OP_MODULE_RM = "ReviewModule";
	
	public static final int OP_BOOK_NOT_DOWNLOADED = 1;
	public static final int OP_BOOK_IN_PROGRESS = 2;
	public static final int OP_BOOK_DOWNLOADED = 3;
	
	/**
	 * Dispatch types for notifyObservers: TYPE_ERROR routes to onErrorReceived, and any other
	 * value, TYPE_MESSAGE included, routes to update.
	 */
	public static final int TYPE_ERROR = 101;
	public static final int TYPE_MESSAGE = 102;
	
	/**
	 * init accepts an environment only on an exact, case-sensitive match against this list, so
	 * "dev" is rejected while "DEV" passes.
	 */
	private static final String[] supportedEnvironments = {OP_ENVIRONMENT_PREDEV,OP_ENVIRONMENT_DEV,OP_ENVIRONMENT_QA,OP_ENVIRONMENT_STAG,OP_ENVIRONMENT_PROD};
	private static boolean initialized = false;
	/**
	 * Observers are notified in registration order; the list has no synchronization of its own.
	 */
	private static ArrayList<OPReaderObserver> observers = new ArrayList<OPReaderObserver>();
	
	private OPReader(){
		
	}
	
	/**
	 * Rejects null and any observer already present by equals, returning false, so a second
	 * registration never causes double notification.
	 */
	public static boolean addObserver(OPReaderObserver observer){
		if(observer != null && !observers.contains(observer)){
			observers.add(observer);
			return true;
		}
		return false;
	}
	
	/**
	 * Once initialized and logged in, both ids are passed to AnalyticsConfig unchecked; null or
	 * blank ids are not rejected here, unlike launchBook.
	 */
	public static void deleteAnnotation(String resourceId, String annotationID) {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn())
				AnalyticsConfig.getInstance().deleteAnnotation(resourceId,
						annotationID);
			else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else {
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		}
	}
	
	/**
	 * Same guard order as deleteAnnotation: initialization first, then login, with the ids
	 * forwarded unchecked.
	 */
	public static void deleteBookmark(String resourceId, String bookmarkID) {
		if (OPReader.isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn())
				AnalyticsConfig.getInstance()
						.deleteBookmark(resourceId, bookmarkID);
			else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else {
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		}
	}
	
	/**
	 * Returns false when the observer was never registered, leaving the list unchanged.
	 */
	public static boolean deleteObserver(OPReaderObserver observer){
		return observers.remove(observer);
	}
	
	/**
	 * Only a null sections value is rejected as OP_INVALID_PARAMETERS; an empty or blank string is
	 * still forwarded.
	 */
	public static void downloadStudyMaterial(String sections) {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn()) {

				if (sections != null)
					AnalyticsConfig.getInstance().downloadStudyMaterial(
							sections);
				else
					notifyObservers(TYPE_ERROR, new OPEvent(
							OPReaderObserver.OP_INVALID_PARAMETERS,
							"Invalid Parameter"));

			} else {
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
			}
		} else {
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		}
	}
	
	/**
	 * Forwards resourceId without a null or blank check, after the initialization and login
	 * guards.
	 */
	public static void fetchAnnotations(String resourceId) {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn())
				AnalyticsConfig.getInstance().fetchAnnotations(resourceId);
			else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else {
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		}
	}
	
	public static void fetchBookmarks(String resourceId) {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn())
				AnalyticsConfig.getInstance().fetchBookmarks(resourceId);
			else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else {
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		}
	}
	
	/**
	 * Takes no arguments, so only the initialization and login guards can fail.
	 */
	public static void fetchBookshelfData() {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn())
				AnalyticsConfig.getInstance().fetchBookshelfData();
			else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else {
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		}

	}
	
	public static void fetchTOCData(String resourceId) {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn())
				AnalyticsConfig.getInstance().fetchTOCData(resourceId);
			else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else {
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		}
	}
	
	/**
	 * Rejects a null context, a null environment or an unlisted environment before touching any
	 * state, leaving initialized unchanged and sending OP_LIBRARY_NOT_INITIALIZED.
	 */
	public static boolean init(Context context,String environment){
		if(context == null || environment == null || !Arrays.asList(supportedEnvironments).contains(environment)){
			notifyObservers(TYPE_ERROR, new OPEvent(OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED, "library is not initialized"));
			return false;
		}
		// Environment properties are set up before AnalyticsConfig initializes the app. The flag
		// is set before observers are told, so an observer that calls back into OPReader from
		// update already passes the isInitialized guard.
		AssetPropertiesConfig.initialize(context, environment);
		ReaderFlags.isSearchEnabled = true;
		AnalyticsConfig.getInstance().initializeApp(context);
		OPReader.initialized = true;
		// Only observers registered before init receive this OP_LIBRARY_INITIALIZED message; the
		// app-start event follows it.
		notifyObservers(TYPE_MESSAGE, new OPEvent(OPReaderObserver.OP_LIBRARY_INITIALIZED, "library initialized successfully"));
		AnalyticsConfig.getInstance().sendAppStartEvent();
		return true;
	}
	
	/**
	 * isInitialized API to know whether Library is initialized or not
	 * @return --> True if Library is initialized and False if Library is not initialized
	 */
	public static boolean isInitialized() {
		return OPReader.initialized;
	}
	
	/**
	 * Both values must be non-null and contain a non-whitespace character; for example, a
	 * moduleName of "  " trims to length 0 and fails.
	 */
	public static boolean isValidLaunchRemediationValues(String moduleName,
			String section) {
		if (moduleName == null || moduleName.trim().length() <= 0
				|| section == null || section.trim().length() <= 0)
			return false;
		return true;
	}
	
	/**
	 * Returns true without parsing when moduleName is null or empty or jsonData is null. Otherwise
	 * it returns true only if jsonData parses as a JSON object, so "{\"a\":1}" passes while "abc"
	 * or "[1]" fails.
	 */
	public static boolean isValidSetRemediationParameters(String moduleName,
			String jsonData) {
		if (moduleName == null || moduleName.equals("") || jsonData == null)
			return true;
		try {
			// The parsed object is discarded; the constructor is called only so that a syntax
			// error surfaces as JSONException.
			JSONObject jObject = new JSONObject(jsonData);
		} catch (JSONException je) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true only when the launch was forwarded; every failed guard both notifies observers
	 * and returns false. A whitespace-only resourceId counts as missing.
	 */
	public static boolean launchBook(String resourceId) {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn()) {
				if (resourceId != null && resourceId.trim().length() > 0) {
					// Both section-list arguments are null, so a plain launch supplies no section
					// list.
					AnalyticsConfig.getInstance().launchBook(resourceId, null,
							null);
					return true;
				} else
					notifyObservers(
							TYPE_ERROR,
							new OPEvent(
									OPReaderObserver.OP_RESOURCE_ID_NOT_RECEIVED,
									"Book Resource Id is not received"));
			} else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		return false;
	}
	
	public static boolean launchBook(String resourceId,
			ArrayList<String> sectionList, boolean deleteSectionList) {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn()) {
				if (resourceId != null && resourceId.trim().length() > 0) {
					// The flag picks the argument slot: true sends sectionList as the third
					// argument with null second, and false sends it second with null third.
					if (deleteSectionList)
						AnalyticsConfig.getInstance().launchBook(resourceId,
								null, sectionList);
					else
						AnalyticsConfig.getInstance().launchBook(resourceId,
								sectionList, null);
					return true;
				} else
					notifyObservers(
							TYPE_ERROR,
							new OPEvent(
									OPReaderObserver.OP_RESOURCE_ID_NOT_RECEIVED,
									"Book Resource Id is not received"));
			} else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		return false;
	}
	
	/**
	 * Needs no arguments; returns true once the initialization and login checks pass.
	 */
	public static boolean launchBookshelf() {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn()) {
				AnalyticsConfig.getInstance().launchBookshelf();
				return true;
			} else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		return false;
	}
    
	public static void launchRemediations(String moduleName, String section) {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn()) {

				// A blank or null moduleName or section is reported as OP_INVALID_PARAMETERS;
				// unlike launchBook, this method returns nothing.
				if (isValidLaunchRemediationValues(moduleName, section))
					AnalyticsConfig.getInstance().launchRemediations(
							moduleName, section);
				else
					notifyObservers(TYPE_ERROR, new OPEvent(
							OPReaderObserver.OP_INVALID_PARAMETERS,
							"Invalid Parameter"));

			} else {
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
			}
		} else {
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		}
	}
	
	/**
	 * Puts null in the first slot and resourceId in the second, which is the slot the two-argument
	 * overload uses for tocId.
	 */
	public static boolean launchResource(String resourceId) {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn()) {
				if (resourceId != null && resourceId.trim().length() > 0) {
					AnalyticsConfig.getInstance().launchResource(null,
							resourceId);
					return true;
				} else
					notifyObservers(
							TYPE_ERROR,
							new OPEvent(
									OPReaderObserver.OP_RESOURCE_ID_NOT_RECEIVED,
									"Resource Id is not received"));
			} else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		return false;
	}
	
	public static boolean launchResource(String resourceId, String tocId) {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn()) {
				// Only tocId is checked for null or blank; resourceId is forwarded as given, even
				// when null, yet a blank tocId is reported with OP_RESOURCE_ID_NOT_RECEIVED.
				if (tocId != null && tocId.trim().length() > 0) {
					AnalyticsConfig.getInstance().launchResource(resourceId,
							tocId);
					return true;
				} else
					notifyObservers(
							TYPE_ERROR,
							new OPEvent(
									OPReaderObserver.OP_RESOURCE_ID_NOT_RECEIVED,
									"Resource Id is not received"));
			} else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
		return false;
	}

	/**
	 * Returns true when at least one observer was called and false for an empty list; the callers
	 * in this class ignore that result, so events sent with no observers registered go nowhere.
	 */
	public static boolean notifyObservers(int type, OPEvent event){
		boolean isSent = false;
		// The size is re-read on each pass. An observer added during a callback is also called in
		// this round, while removing the current or an earlier observer shifts the later ones
		// down, so the next one is skipped.
		for(int i=0; i<observers.size(); i++){
			
			if(type ==TYPE_ERROR){
				observers.get(i).onErrorReceived(event);
			}else{
				observers.get(i).update(event);
			}
			isSent = true;
		}
		return isSent;
	}
	
	/**
	 * moduleName must be non-null, since equals is called on it. Only OP_MODULE_FR turns offline
	 * mode on; OP_MODULE_RM or any other string turns it off. The flag is set even before init,
	 * but the app-start event is resent only when initialized.
	 */
	public static void setModule(String moduleName) {
		if (moduleName.equals(OP_MODULE_FR))
			ReaderFlags.isOfflineMode = true;
		else
			ReaderFlags.isOfflineMode = false;
		if (OPReader.isInitialized())
			AnalyticsConfig.getInstance().sendAppStartEvent();
	}
	
	/**
	 * Same guard order as the other calls, but each branch returns explicitly; the parameter rules
	 * are those of isValidSetRemediationParameters.
	 */
	public static boolean setRemediations(String moduleName, String jsonData) {

		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn()) {
				if (isValidSetRemediationParameters(moduleName, jsonData)) {
					AnalyticsConfig.getInstance().setRemediations(moduleName,
							jsonData);
					return true;
				} else {
					notifyObservers(TYPE_ERROR, new OPEvent(
							OPReaderObserver.OP_INVALID_PARAMETERS,
							"Invalid Parameter"));
					return false;
				}
			} else {
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
				return false;
			}
		} else {
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
			return false;
		}

	}

	/**
	 * Checks initialization but not login before handing the user model to AnalyticsConfig;
	 * returns true only when the model was forwarded.
	 */
	public static boolean setUserData(UserDataModel userData) {
		if (isInitialized()) {
			if (userData != null) {
				AnalyticsConfig.getInstance().configureUserModel(userData);
			} else {
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
						"User Data is empty"));
				return false;
			}
			return true;
		} else {
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"Library is not initialized"));
			return false;
		}
	}

	/**
	 * Mirrors launchBook's checks but returns nothing, so a blank resourceId is reported to
	 * observers only through OP_RESOURCE_ID_NOT_RECEIVED.
	 */
	public static void syncBookData(String resourceId) {
		if (isInitialized()) {
			if (AnalyticsConfig.getInstance().isLoggedIn()) {
				if (resourceId != null && resourceId.trim().length() > 0) {
					AnalyticsConfig.getInstance().syncBookData(resourceId);
				} else
					notifyObservers(
							TYPE_ERROR,
							new OPEvent(
									OPReaderObserver.OP_RESOURCE_ID_NOT_RECEIVED,
									"Book Resource Id is not received"));
			} else
				notifyObservers(TYPE_ERROR, new OPEvent(
						OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE,
						"User is not Logged In"));
		} else
			notifyObservers(TYPE_ERROR, new OPEvent(
					OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED,
					"library is not initialized"));
	}
	
	/**
	 * An instance method that writes the shared static flag, which affects every caller of
	 * isInitialized.
	 */
	public void setIsInitailized(boolean isInitialized) {
		OPReader.initialized = isInitialized;
	}
}
