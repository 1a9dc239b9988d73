/*
 * Callback contract for OPReader's observers, plus the numeric codes carried in OPEvent.eventCode:
 * OPReader.notifyObservers calls onErrorReceived for TYPE_ERROR events and update for all others.
 */
package com.tordenex.main;

/**
 * Observer for the Reader Interaction
 **/
public interface OPReaderObserver {
	
	public static final int OP_SERVER_ERROR = 29;
	
	// Error codes comes along with the error
	public static final int OP_LIBRARY_NOT_INITIALIZED = 101;
	/**
	 * Sent by OPReader.init through update, even though it sits among the error codes.
	 */
	public static final int OP_LIBRARY_INITIALIZED = 201;
	public static final int OP_USER_DATA_NOT_AVAILABLE = 103;
	public static final int OP_RESOURCE_ID_NOT_AVAILABLE = 105;
	public static final int OP_RESOURCE_ID_NOT_RECEIVED = 106;
	public static final int OP_INVALID_PARAMETERS = 112;
	public static final int OP_NO_INTERNET_CONNECTION = 107;
	public static final int OP_ERROR = 109;
	public static final int OP_MODULE_NOT_SET = 113;
	public static final int OP_ERROR_INVALID_SESSION_KEY = 147;
	public static final int OP_ACCESS_TOKEN_FAILED = -1;
	/**
	 * Some values repeat: OP_UNKNOWN_EXCEPTION_002 and OP_MAX_DEVICES_EXCEEDED are both 2, and
	 * OP_ERROR and OP_INVALID_BOOK_STATUS are both 109. An observer cannot tell either pair apart
	 * by code, and a switch cannot list both names of a pair as cases.
	 */
	public static final int OP_UNKNOWN_EXCEPTION_002 = 2;
	public static final int OP_INVALID_CREDENTIALS = 1;
	public static final int OP_UNKNOWN_EXCEPTION = 32;
	public static final int OP_MAX_DEVICES_EXCEEDED = 2;
	public static final int OP_INVALID_BOOK_STATUS = 109;
	public static final int OP_APP_UPGRADE_ERROR_CODE = 999;
	public static final int OP_ERROR_BOOK_REVOKED = 120;
	public static final int OP_ERROR_BOOK_OUTDATED = 119;
	public static final int OP_INVALID_TP_SESSION_ID = 108;
	public static final int OP_INVALID_USER_DATA = 104;
	// Callback codes to distinguish callbacks
	public static final int OP_USER_DATA_RECEIVED = 203;
	public static final int OP_BOOKSHELF_DATA_RECEIVED = 204;
	public static final int OP_BOOKSHELF_UPDATED_DATA_RECEIVED = 205;
	public static final int OP_BOOKMARKS_RECEIVED = 206;
	public static final int OP_ANNOTATIONS_RECEIVED = 207;
	public static final int OP_TOC_DATA = 208;
	public static final int OP_SYNC_SUCCESSFUL = 209;
	public static final int OP_DELETE_SUCCESSFUL = 210;
	public static final int OP_BOOK_DOWNLOAD_STATUS = 211;
	public static final int OP_SECTIONS_STATUS = 212;	
	public static final int OP_SECTION_DOWNLOAD_STATUS = 213;
	// Update function to be called when update from controller
	public void update(OPEvent event);
	
	// update function to be called when errors occur from controller.
	public void onErrorReceived(OPEvent error);
}
