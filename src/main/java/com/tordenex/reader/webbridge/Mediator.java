/*
 * Declares the reader operations a bridge can ask of its host. Queries return the title, reading
 * position, page number and layout, selected text, locale, folder path and spine info. Commands
 * apply preferences, fonts, bookmarks, highlight colours or page settings, toggle menus, search
 * and visibility, submit data, and close the book.
 */
package com.tordenex.reader.webbridge;


import org.json.JSONObject;

public interface Mediator extends c.a.a.a.b.e {

    /**
     * Like isConnected and isAnnotationsEnabled, this returns a boxed Boolean, so callers that
     * unbox it must expect a possible null.
     */
    Boolean isLayoutLocked();
    String getBookTitle();
    String getReadingPosition();
    String getPageNumber();
    boolean sendGAData(JSONObject data);
    void setUserPreference(String data);
    void setPageNumber(String pageId);
    String getPageLayout();
    Boolean isConnected();
    Boolean isAnnotationsEnabled();
    void setThemeName(String themeName);
    void setReaderPreferences(JSONObject data);
    void setFontSettings(JSONObject data);
    void refreshView();
    void setBookmark(JSONObject data);
    void showBookmarks(JSONObject data);
    void setHighlightColor(JSONObject data);
    void hideMenu();
    void setPageSettings(JSONObject data);
    void closeSettings();
    void hideSearch();
    void onContentLoaded();
    String getSelectedText();
    void openContentWithParams(String content, JSONObject data);
    void showPageMessage(String data);
    void updateSettings(JSONObject data);
    String getLocale();
    JSONObject getSpineInfo();
    String getBookFolderPath();
    void showResult(int type, JSONObject data);
    void submitData(String key, String data);

    void closeBook();

    void setVisibility(Boolean visibility);

    void handleCallback(String data, int callbackId);

    void setBookTitle(String title);
}
