package com.tordenex.main;

/**
 * Reader settings taken from resources when the bookshelf starts.
 */
public class ReaderConfig {

	public static boolean sendAllBookmarksInSync;
	public static String groupsExtraValue;
}
