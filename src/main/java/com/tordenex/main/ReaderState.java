/*
 * Holds reader state in mutable static fields read and written process-wide; selectedTitle starts
 * null while the other strings start empty, and the Boolean flags start false except
 * isFirstLaunch.
 */
package com.tordenex.main;

/**
 *
 * State Flags used by reader
 *
 */

public class ReaderState
{
public static Boolean	isFixedLayout	= false;
public static String	selectedTitle;
public static String	selectedPath	= "";
public static Boolean	isSearchEnabled	= false;
public static Boolean	isFirstLaunch	= true;
public static Boolean	isReflowable	= false;
public static String	currentBookId	= "";
public static String	currentSpineId		= "";
public static String	currentSection		= "";
public static String	currentCategory		= "";
}
