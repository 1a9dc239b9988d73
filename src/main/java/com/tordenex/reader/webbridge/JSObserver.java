/*
 * Declares the calls the reader view answers for its web bridge and for the reader: page and topic
 * navigation, bookmarks, annotations and selection, search, settings and style, content launch,
 * xAPI reporting and state queries. It extends Mediator, so an implementer supplies both sets of
 * methods. Nothing here fixes a thread or an order of calls.
 */
package com.tordenex.reader.webbridge;

import org.json.JSONObject;

/**
 * The reader view's side of the web page: what the bridge and the reader call on it, beyond the
 * bridge's own Mediator names.
 */
public interface JSObserver extends Mediator {

    void sendXapiEvent(int type);
    void onSwipeRight();
    void onSwipeLeft();
    void handleLongPress();
    void openBookmarks();
    void setupAnnotationPopup();
    void saveXapiSession();
    void navigateToTopic(String spineId);
    void renderBookmark(String bookmark);
    void renderBookmark();
    void clearWidgetPopup();
    boolean canNavigate(JSONObject linkObj);
    void setFixedLayout(String jsonObj);
    void downloadCoverTo(String isbn, String imagePath);
    void handleMenuAction(int menuItemId, String data);
    void closeReader();
    /**
     * The style is read here as a String but written through setReaderStyle as a JSONObject, so
     * the two directions differ in type.
     */
    String getReaderStyle();
    void setReaderStyle(JSONObject settings);
    void setPageData(String pages);
    String getSearchTerm();
    String getLocaleCookie();
    String getSearchState();
    void openLink(JSONObject linkObj);
    void refreshReader();
    void onSettingsClosed();
    void setOrientation(String orientationData);
    void saveReaderSettings(JSONObject settings);
    void sendNativeRequest(String key, int status);
    void sendStatement(String name, String data);
    void searchTextInDb(JSONObject searchQuery);
    void onChapterChanged(String currentSpinePosition);
    String getSessionId();
    void onUserLoggedOut();
    String getLocalhostPath();
    void onSelectionOverlap(JSONObject annotatedObj);
    void showToast(String toastMsg);
    String getWebReaderConfig();
    void setProgressSpacer(String height);
    void launchContent(String contentId, JSONObject contentObj);
    void launchSarasContent(JSONObject contentObj);
    void recordNavigation(JSONObject navData);
    void navigateBack();
    void openXapiReport();
    void handleSyncAction(int action, String data);
    String getAjaxConfig();
    void onWindowResized();
    void navigateFromSearch(String spineInfo);
    void showGotoPageDialog();
    void removeSelection();
    void openEnrichment(JSONObject enrichmentObj);
    void openFeeds();
    /**
     * The parameter is a boxed Boolean, so a null argument reaches the implementation and must be
     * handled there.
     */
    void toggleSystemUi(Boolean visible);
    void onBackPressed();
    void onBookLaunched();
    void showGlossary();
    /**
     * This and the isOnline and getUseNativeFeeds returns are boxed Booleans and may be null.
     * Unboxing a null throws NullPointerException, so callers must check first.
     */
    Boolean isTablet();
    Boolean isOnline();
    String getBookmarksJson();
    JSONObject getSettings();
    void showWidgetPopup();
    Boolean getUseNativeFeeds();
    String getReviewContents();
    void dismissOverview();
    void setWebUrl(String webUrl);
    void checkSelectionOverlap();
    boolean hasGlossary();
    String setImageUrl(String imageUrl);
    void dismissAnnotationPopup();
    void bindApplicationMediator();
}
