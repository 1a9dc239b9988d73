package com.tordenex.main;

/**
 *
 * Global Flags used by reader
 *
 */
public class ReaderFlags {

    /**
     * Mutable static flags shared by every reader screen.
     */
    public static boolean isTabletLayout = false;
    public static boolean isPageAnimated = true;
    public static boolean isSearchEnabled = false;
    /**
     * Not initialised, so these start false.
     */
    public static boolean isDebugLogging;
    public static boolean isOfflineMode;
}
