/*
 * Connects the JavaScript running in a WebView reader with native handlers in both directions. The
 * page calls the @JavascriptInterface methods with a JSON string whose numeric dataType or
 * actionType picks a switch branch. That branch either returns a stored book field or delegates to
 * one of two handlers registered through addMediator and addAnnotationsMediator. Native code
 * answers by loading javascript: URLs that call handleGetDataCallBack, notifyJSObservers or
 * handleResponseFromNative, each posted to the UI thread of the mediator's Activity with payloads
 * escaped for a single-quoted literal. Both handlers must be registered before the page calls in,
 * since most branches and every reply use them.
 */
package com.tordenex.reader.webbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.util.Constants;


import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.tordenex.main.ReaderState;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is kept in the static field, but the constructor is public, so separately
 * built instances exist that getInstance never returns.
 */
public class JsBridge {
    /**
     * Set only by the first createInstance call after startup or after destroy(); getInstance
     * returns null until then.
     */
    private static JsBridge instance;

    /**
     * Raw strings stored by the setters and handed back unchanged, either through the synchronous
     * getters or as getData replies for data types 0, 1 and 2.
     */
    private String bookId;
    private String bookDetails;
    private String userInfo;
    /**
     * Relative part appended, with no separator, to the mediator's folder path when getData
     * receives data type 13.
     */
    private String bookFolderPath;
    private WebView webView;
    /**
     * JSON text built by setSpineData and returned for data type 7; it stays null until
     * setSpineData receives a non-null topic.
     */
    private String spineData;

    /**
     * Typed as JSObserver; addMediator casts the registered publisher to it, so registering an
     * object of any other type throws ClassCastException.
     */
    private JSObserver mediator;
    /**
     * Filled by addAnnotationsMediator with the same kind of cast, so the publisher must implement
     * AnnotationsMediator.
     */
    private AnnotationsMediator annotationsMediator;

    public JsBridge(WebView view) {
        webView = view;
    }

    /**
     * Handles the data types of actionType 104 from updateData. A number can mean something else
     * under another action: 3 here passes the raw string to handleAnnotationUpdate, while under
     * action 122 it goes to handleAnnotationString. Unlisted types are ignored.
     */
    private void dispatchDataAction(int dataType, JSONObject params, String data) {
        switch (dataType) {
            case 11:
                mediator.setReaderPreferences(params);
                break;
            case 3:
                annotationsMediator.handleAnnotationUpdate(data);
                break;
            case 4:
                annotationsMediator.showAnnotationMenu(params.toString());
                break;
            case 20:
                // params.toString() re-serializes the parsed object, so a stringParams value that
                // failed to parse in updateData is submitted as {}.
                mediator.submitData("analytics", params.toString());
                break;
            case 21:
                mediator.submitData("quiz", params.toString());
                break;
            case 28:
                mediator.sendGAData(params);
                Log.d("GAData", "Parameters:" + params);
                break;
            case 32:
                mediator.recordNavigation(params);
                break;
        }
    }

    /**
     * Only the first call builds the bridge; later calls keep the existing WebView until destroy()
     * clears the field.
     */
    public static void createInstance(WebView view) {
        if (instance == null) {
            instance = new JsBridge(view);
        }
    }

    public static JsBridge getInstance() {
        return instance;
    }

    /**
     * The cast runs at registration, so a publisher that does not implement AnnotationsMediator
     * fails here rather than at the first annotation callback.
     */
    public void addAnnotationsMediator(c.a.a.a.b.e publisher) {
        annotationsMediator = (AnnotationsMediator)publisher;
    }

    public void addMediator(c.a.a.a.b.e publisher) {
        mediator = (JSObserver)publisher;
    }

    public void applySettings(String settings) {
        notifyJSObservers("applySettings", settings);
    }

    /**
     * Clears only the static reference; this object's WebView and handlers stay set, so code still
     * holding it can keep calling the page.
     */
    public void destroy() {
        instance = null;
    }

    /**
     * Exposed to the page as a synchronous getter, unlike getData, which answers through a
     * callback.
     */
    @JavascriptInterface
    public String getBookDetails() {
        return bookDetails;
    }

    @SneakyThrows
    @JavascriptInterface
    public void getData(String params) {
        JSONObject jsonObject = null;
        if (!params.equals("")){
            jsonObject = new JSONObject(params);
        }
        String value = "";
        int dataType = jsonObject.optInt("dataType");
        String callbackToken = jsonObject.optString("id");
        boolean shouldCallBack = true;
        switch (dataType) {
            case 0:
                value = bookId;
                break;
            case 1:
                value = userInfo;
                break;
            case 2:
                value = bookDetails;
                break;
            case 19:
                value = mediator.getBookTitle();
                break;
            case 22:
                value = mediator.getPageLayout();
                break;
            case 24:
                value = mediator.getPageNumber();
                break;
            case 7:
                value = spineData;
                break;
            case 12:
                value = Boolean.toString(mediator.isAnnotationsEnabled());
                break;
            case 8:
                // Annotations are delivered asynchronously by the annotations mediator
                shouldCallBack = false;
                // The request's id token is passed as the loadAnnotations argument and no reply is
                // sent here, so any answer for that token has to come from the annotations
                // handler.
                annotationsMediator.loadAnnotations(callbackToken);
                break;
            case 13:
                // Example: a mediator path /books/ and a field value 123/ give /books/123/; no
                // slash is inserted between them.
                value = mediator.getBookFolderPath() + bookFolderPath;
                break;
            case 16:
                value = mediator.getSelectedText();
                break;
            case 15:
                value = mediator.getReadingPosition();
                Log.d("JSLog", "dataToReturn ----   " + value);
                break;
            case 29:
                value = AppConstants2.serviceBasePathKey;
                break;
            case 25:
                // Reports the negation of isLayoutLocked, so an unlocked layout replies true.
                value = Boolean.toString(!mediator.isLayoutLocked());
                break;
            case 26:
                // The search flag is sent under the key isSample, giving for example
                // {"isSample":true}.
                Boolean isSearchEnabled = ReaderState.isSearchEnabled;
                JSONObject json = new JSONObject();
                json.put("isSample", isSearchEnabled);
                value = json.toString();
                break;
            case 23:
                // Replies with JSON such as {"status":true} rather than a bare boolean string.
                Boolean status = mediator.isConnected();
                JSONObject object = new JSONObject();
                object.put("status", status);
                value = object.toString();
                break;
            case 14:
                value = Boolean.toString(AppUtils.getInstance().isTr10Cs1Device());
                break;
            case 30:
                value = mediator.getLocale();
                break;
            default:
                break;
        }
        // Only type 8 clears shouldCallBack, so every other type, including unlisted ones, gets a
        // reply, the latter with an empty string.
        if (shouldCallBack) notifyGetDataCallback(callbackToken, value);
    }

    @JavascriptInterface
    public String getUserInfo() {
        return userInfo;
    }

    public void handleBackPress() {
        notifyJSObservers("backPressed", "");
    }

    public void handleLongTap() {
        notifyJSObservers("longTap", "");
    }

    public void jumpToPage(String pageData) {
        notifyJSObservers("jumpToPage", pageData);
    }

    @JavascriptInterface
    public void log(String message) {
        Log.d("JSLogs", message);
    }

    public void openBook() {
    }

    public void moveToAnnotation(String data) {
        notifyJSObservers("moveToAnnotationNative", data);
    }

    public void moveToBookmark(String data) {
        notifyJSObservers("moveToBookmarkNative", data);
    }

    public void navigateFromSearch(String data) {
        notifyJSObservers("moveToSearchNative", data);
    }

    public void navigateToBackHistory(String data) {
        notifyJSObservers("navigateBackHistory", data);
    }

    /**
     * Sends {"href": topicId, plus the merge-link flag under the Constants key}; a put failure is
     * logged, and whatever was already added is still sent.
     */
    public void navigateToTopic(String topicId, boolean isMergeLink) {
        JSONObject object = new JSONObject();
        try {
            object.put("href", topicId);
            object.put(Constants.isLinkFromMergeMenuKey, isMergeLink);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyJSObservers("navigateToTopic", object.toString());
    }

    /**
     * Calls the page's handleGetDataCallBack(token, value). loadUrl has to run on the WebView's UI
     * thread, while JavaScript-interface calls arrive on another thread, so the work is posted
     * through the mediator's view component, which must be an Activity.
     */
    public void notifyGetDataCallback(final String token, final String data){
        ((Activity) mediator.getViewComponent()).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // escapeJavaScript turns quotes and backslashes into escapes, so a value like It's
                // stays inside the single-quoted argument as It\'s; a null value escapes to null
                // and is concatenated as the text null.
                String stringToReturn = StringEscapeUtils.escapeJavaScript(data);
                String tokenToReturn = StringEscapeUtils.escapeJavaScript(token);
                webView.loadUrl("javascript:handleGetDataCallBack('" + tokenToReturn + "', '"
                        + stringToReturn + "');");
            }
        });
    }

    /**
     * Raises a named event in the page's notifyJSObservers function. Only data is escaped;
     * eventName is inserted as is, so it must contain no quote or backslash, which holds for the
     * literal names used in this class.
     */
    public void notifyJSObservers(final String eventName, final String data) {
        Log.d("","inside of notifytoJs.....eventName="+eventName+" ...data=="+data);
        ((Activity) mediator.getViewComponent()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String stringToReturn = StringEscapeUtils.escapeJavaScript(data);
                webView.loadUrl("javascript:notifyJSObservers('" + eventName + "', '"+ stringToReturn + "');");
            }
        });
    }

    /**
     * Decodes actionType, callbackId and the nested stringParams JSON, then routes to a mediator
     * or annotations-mediator call. Missing numbers default to 0. When stringParams is absent or
     * does not parse, jsObject stays an empty object while stringData keeps the raw text, which is
     * what action 135 receives. Unlisted action types do nothing.
     */
    @SneakyThrows
    @JavascriptInterface
    public void performAction(String params) {
        JSONObject jsonObject = null;
        String stringData = "";
        if (!params.equals("")){
            jsonObject = new JSONObject(params);
        }
        int actionType = jsonObject.optInt("actionType");
        int callbackId = jsonObject.optInt("callbackId");
        // Retrieve stringData containing action specific data, if any.
        JSONObject jsObject = new JSONObject();
        // optString yields an empty string for a missing key, which new JSONObject rejects; the
        // catch lets processing continue with the empty object.
        try {
            stringData = jsonObject.optString("stringParams");
            jsObject = new JSONObject(stringData);
        } catch (JSONException jex) {
            jex.printStackTrace();
        }

        switch (actionType) {
            case 112:
                mediator.onContentLoaded();
                break;
            case 108:
                mediator.closeSettings();
                break;
            // Actions 118, 120 and 125 share showResult and differ only in the type code 4, 5 or
            // 6.
            case 118:
                mediator.showResult(4, jsObject);
                break;
            case 120:
                mediator.showResult(5, jsObject);
                break;
            case 125:
                mediator.showResult(6, jsObject);
                break;
            case 100:
                handleAnnotation(jsObject);
                break;
            case 103:
                // getString throws when message is missing, and @SneakyThrows lets that
                // JSONException propagate out of performAction.
                mediator.showPageMessage(jsObject.getString("message"));
                break;
            case 106:
                // If visibility is missing or cannot be read as a boolean, the exception is logged
                // and setVisibility receives null.
                Boolean visibility = null;
                try {
                    visibility = jsObject.getBoolean("visibility");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediator.setVisibility(visibility);
                break;
            case 102:
                mediator.hideMenu();
                break;
            case 110:
                annotationsMediator.onPageReady();
                break;
            case 116:
                annotationsMediator.onAnnotationSaved(jsObject);
                break;
            case 117:
                annotationsMediator.editAnnotation(jsObject);
                break;
            case 129:
                annotationsMediator.removeAnnotation(jsObject);
                break;
            case 130:
                annotationsMediator.updateAnnotationSettings(jsObject);
                break;
            case 124:
                mediator.openContentWithParams("html5", jsObject);
                break;
            case 123:
                mediator.openContentWithParams("file://", jsObject);
                break;
            case 107:
                mediator.setFontSettings(jsObject);
                break;
            case 115:
                mediator.setBookmark(jsObject);
                break;
            case 126:
                mediator.showBookmarks(jsObject);
                break;
            case 113:
                mediator.hideSearch();
                break;
            case 114:
                mediator.refreshView();
                break;
            case 131:
                mediator.setHighlightColor(jsObject);
                break;
            // 134 falls through to the callback handling of 135
            case 132:
                mediator.setPageSettings(jsObject);
                break;
            case 133:
                mediator.updateSettings(jsObject);
                break;
            case 134:
                mediator.closeBook();
            case 135:
                mediator.handleCallback(stringData, callbackId);
                break;
        }
    }

    /**
     * Sends a processAnnotation event whose JSON carries type, action and data. Example:
     * ("highlight", null, "add") sends {"type":"highlight","action":"add","data":""}, though key
     * order may vary.
     */
    public void processAnnotation(String type, JSONObject settings, String action) {
        JSONObject object = new JSONObject ();
        try {
            object.put("type", type);
            object.put("action", action);
            // Set first so the key exists even when settings is null; a non-null settings object
            // then overwrites it.
            object.put("data", "");
            if (settings != null) {
                object.put("data", settings);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyJSObservers("processAnnotation", object.toString());
    }

    public void removeAnnotationMenu() {
        mediator.hideMenu();
    }

    public void removeSelection() {
        notifyJSObservers("removeSelection", "");
    }

    public void renderBookmark() {
        notifyJSObservers("renderBookmark", "");
    }

    /**
     * Sends {"status":true} or {"status":false}; a null status removes the key, so the page gets
     * {}.
     */
    public void sendNetworkStatusChange(Boolean networkStatus) {
        JSONObject object = new JSONObject();
        try {
            object.put("status", networkStatus);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        notifyJSObservers("connectionChange", object.toString());
    }

    /**
     * Parses the text only to confirm it is JSON, then sends its re-serialized form as response
     * type 8; text that does not parse is logged and nothing is sent.
     */
    public void sendSyncData(String analyticsData){
        try {
            JSONObject object = new JSONObject(analyticsData);
            notifyResponseCallback(object.toString(), 8);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void setBookDetails(String bDetails) {
        bookDetails = bDetails;
    }

    public void setBookFolderPath(String path) {
        bookFolderPath = path;
    }

    public void setBookId(String bId) {
        bookId = bId;
    }

    public void setSpacerHeight(String topSpace) {
        notifyJSObservers("setSpacerHeight", topSpace);
    }

    /**
     * Stores spineId and anchor, where anchor is the text after the first # up to any next one.
     * Example: ch2.html#sec4 with spine s7 gives {"spineId":"s7","anchor":"sec4"}. A bare ch2.html
     * yields a null anchor, which put drops, leaving only spineId. A null launchTopic leaves the
     * previous spineData untouched.
     */
    public void setSpineData(String launchTopic, String spineId) {
        if(launchTopic != null) {
            String[] linkData = launchTopic.split("#");
            String anchorId = null;
            if(linkData.length > 1) anchorId = linkData[1];

            JSONObject object = new JSONObject();
            try {
                object.put("spineId", spineId);
                object.put("anchor", anchorId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.spineData = object.toString();
        }
    }

    public void setUserInfo(String uInfo) {
        userInfo = uInfo;
    }

    @JavascriptInterface
    public void showLog(String message) {
        Log.d("JSLogs", message);
    }

    public void swipeLeft() {
        notifyJSObservers("swipeLeft", "");
    }

    public void swipeRight() {
        notifyJSObservers("swipeRight", "");
    }

    public void syncData(String annotList) {
        notifyJSObservers("syncData", annotList);
    }

    public void syncDataFailed() {
        notifyJSObservers("syncDataFailed", "");
    }

    public void togglePageLayout(String id) {
        notifyJSObservers("switchPageLayout", id);
    }

    /**
     * Routes by actionType: 122 and 111 use the raw stringParams text, while 104 and 105 use the
     * parsed object, with dataType choosing the sub-case. Parse failures are only logged, so a bad
     * stringParams reaches 104 and 105 as an empty object.
     */
    @JavascriptInterface
    public void updateData(String updObj) {
        JSONObject jsonObject = null;
        String stringData = "";
        if (!updObj.equals("")){
            try {
                jsonObject = new JSONObject(updObj);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        int datatype = jsonObject.optInt("dataType");
        int actionType = jsonObject.optInt("actionType");

        JSONObject returnedObj = new JSONObject ();
        try {
            stringData = jsonObject.optString("stringParams");
            returnedObj = new JSONObject (stringData);
        } catch (Exception e){
            e.printStackTrace();
        }

        switch (actionType) {
            case 122:
                applyDataUpdate (datatype, stringData);
                break;
            case 104:
                dispatchDataAction (datatype, returnedObj, stringData);
                break;
            case 105:
                applyAnnotationUpdate(datatype, returnedObj);
                break;
            case 111:
                mediator.setUserPreference(stringData);
                break;
        }
    }

    /**
     * Reads dataType and the stringParams text, which is not parsed as JSON here: 6 sets the book
     * title, 9 the theme name, and other types are ignored. A missing stringParams passes an empty
     * string.
     */
    @SneakyThrows
    @JavascriptInterface
    public void updateProperties(String updObj) {
        JSONObject jsonObject = null;
        if (!updObj.equals("")){
            jsonObject = new JSONObject(updObj);
        }

        int datatype = jsonObject.optInt("dataType");
        String value = jsonObject.optString("stringParams");

        switch (datatype) {
            case 6:
                mediator.setBookTitle(value);
                break;
            case 9:
                mediator.setThemeName(value);
                break;
        }
    }

    /**
     * Both events go through the same UI-thread path in call order, so the page clears the old
     * search before the new term is set.
     */
    public void updateSearchTerm(String term) {
        // Invoke 'clear search' on JS side
        notifyJSObservers("clearSearch", "");
        notifyJSObservers("setSearchTerm", term);
    }

    public void windowResized() {
        notifyJSObservers("windowResized", "");
    }

    private void handleAnnotation(JSONObject params) {
        annotationsMediator.handleAnnotationData(params);
    }

    /**
     * Handles the data types of actionType 122, each of which takes the unparsed string.
     */
    private void applyDataUpdate(int datatype, String value) {
        switch (datatype) {
            case 3:
                annotationsMediator.handleAnnotationString(value);
                break;
            case 17:
                mediator.setPageNumber(value);
                break;
            case 31:
                mediator.setPageData(value);
                break;
            // Converts the page's bodyFontSize string into an integer fontSize, e.g.
            // {"bodyFontSize":"18"} becomes {"fontSize":18}, and applies it as reader preferences
            // only while getSpineInfo() is null. An empty value is skipped.
            case 27:
                if(!value.equals("")) {
                    JSONObject jSONObject = null;
                    try {
                        jSONObject = new JSONObject(value);
                        JSONObject jsObject = new JSONObject();
                        jsObject.put("fontSize", Integer.parseInt(jSONObject.optString("bodyFontSize")));
                        if(mediator.getSpineInfo() == null) {
                            mediator.setReaderPreferences(jsObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Handles data type 4 of actionType 105, passing the re-serialized object to
     * showAnnotationText; other types are ignored.
     */
    private void applyAnnotationUpdate(int datatype, JSONObject params) {
        switch (datatype) {
            case 4:
                annotationsMediator.showAnnotationText(params.toString());
                break;
        }
    }

    /**
     * Calls the page's handleResponseFromNative(type, payload); the parameter named token carries
     * the payload. The integer type is inserted as is, and only the payload is escaped.
     */
    private void notifyResponseCallback(final String token, final int responseType) {
        ((Activity) mediator.getViewComponent()).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                String stringToReturn = StringEscapeUtils.escapeJavaScript(token);
                webView.loadUrl("javascript:handleResponseFromNative('" + responseType + "', '"
                        + stringToReturn + "');");
            }
        });
    }

}
