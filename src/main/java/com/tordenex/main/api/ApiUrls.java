/*
 * Builds the REST endpoint strings the app calls by joining a base path, the current user id and
 * per-call path parts. The base path and user id are mutable static fields read on every call, so
 * setBaseUrl and setUserId must run before the getters are used. A getter called before setUserId
 * gets an empty user segment, such as baseUrl + "/user//bookshelf/". Quiz submissions are built on
 * a separate root, quizUrl, which setBaseUrl never changes.
 */
package com.tordenex.main.api;

import com.taldatra.util.AppConstants2;

public class ApiUrls {

	public static String userId = ""; 
	/**
	 * Evaluated once when the class loads. If the fr2.server system property is set to S, the
	 * value is S + "/sinks/quiz"; otherwise the built-in default is kept, and later changes to the
	 * property have no effect.
	 */
	public static String quizUrl = System.getProperty("fr2.server") != null ? System.getProperty("fr2.server") + "/sinks/quiz" : "http://storefront.example/qc/op_storefront/api/service/quiz";
	
	public static String baseUrl= AppConstants2.serviceBasePathKey;
	public static final Boolean testMode = false;
	
	public static String getBookAccessUrl() {
		return baseUrl + "/user/" + userId + "/book/access";
	}

	public static String getGroupUrl(String groupId) {
		return baseUrl + "/user/" + userId + "/group/" + groupId;
	}
	public static String getExitGroupUrl(String filename, String groupId) {
		return baseUrl + "/user/" + userId + "/book/" + filename + "/group/" + groupId+ "/exit";
	}
	public static String getJoinGroupUrl(String filename, String groupId) {
		return baseUrl + "/user/" + userId + "/book/" + filename + "/group/" + groupId+ "/join";
	}

	/**
	 * Trailing slashes differ between endpoints and are sent exactly as written. For userId "42"
	 * and sku "b1" this returns baseUrl + "/user/42/book/b1/details/".
	 */
	public static String getBookDetailsUrl(String sku) {
		return baseUrl + "/user/" + userId + "/book/" + sku + "/details/";
	}
	
	public static String getLastReadUrl(String filename) {
		return baseUrl + "/user/" + userId + "/book/" + filename + "/lastread/";
	}

	public static String getBookshelfUrl() {
		return baseUrl + "/user/" + userId + "/bookshelf/";
	}

	public static String getBookUploadUrl(String filename) {
		return baseUrl + "/user/" + userId + "/book/" + filename + "/upload/";
	}
	
	public static String getBookSyncUrl(String filename) {
		return baseUrl + "/user/" + userId + "/book/" + filename + "/sync/";
	}
	
	public static String getBookGroupUrl(String filename) {
		return baseUrl + "/user/" + userId + "/book/" + filename + "/group/";
	}
	
	public static String getBookInvitesUrl(String filename) {
		return baseUrl + "/user/" + userId + "/book/" + filename + "/invites";
	}
	
	public static String getInviteUrl(String inviteId) {
		return baseUrl + "/user/" + userId + "/invite/" + inviteId;
	}
	
	public static String getInviteGroupUrl(String filename, String tmpGroupId) {
		return baseUrl + "/user/" + userId + "/book/" + filename + "/group/" + tmpGroupId + "/invite";
	}
	
	public static String getAcceptInviteUrl(String filename, String groupId) {
		return baseUrl + "/user/" + userId + "/book/" + filename + "/group/" + groupId + "/invite/accept";
	}
	
	public static String getLogoutUrl() {
		return baseUrl + "/user/" + userId + "/logout";
	}
	
	public static String getPlanUrl(){
		return baseUrl + "/user/" + userId + "/plan/";
	}
	
	/**
	 * This is the only path here with no user segment.
	 */
	public static String getReturnToLibraryUrl() {
		return baseUrl + "/subscription/book/return_to_library/";
	}
	
	public static void setUserId(String id) {
		userId = id;
	}
	
	public static void setBaseUrl(String url) {
		if(url!=null&& !url.equals("")) {
		baseUrl = url;
		}
	}

	public static String getBaseUrl() {
		return baseUrl;
	}
	
	/**
	 * Uses quizUrl rather than baseUrl, so this endpoint follows the fr2.server property and
	 * ignores setBaseUrl.
	 */
	public static String getSubmitTestAttemptsUrl(String filename){
		return quizUrl+"/user/"+userId+"/book/"+filename+"/submitTestAttempts/";
	}
	
	public static String getBookGroupsUrl(String filename){
		return baseUrl +"/user/"+userId+"/book/"+filename+"/groups/";
	}
}
