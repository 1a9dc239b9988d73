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
    /**
     * standaloneMode: the library runs as its own app (loading dialogs, no observer events).
     * annotationSyncEnabled: bookmark and annotation fetches asked for by the host are reported
     * to its observers. bookshelfLoaded: set once the first shelf has been built.
     */
    public static boolean standaloneMode = false;
    public static boolean annotationSyncEnabled = true;
    public static boolean bookshelfLoaded = false;
    public static boolean showBookmarksMenu = false;
}
