/*
 * Connects an Android WebView page to native code in both directions. The page calls the
 * JavascriptInterface methods, mostly exec, with a numeric request code; replies and events go
 * back as javascript: URLs that call page-side functions, loaded on the UI thread through the
 * stored activity. A single shared instance and activity are set by init and cleared by release,
 * so init must run before anything posts to activity, and mediator must be set before the request
 * codes that consult it. Outgoing strings are escaped for a single-quoted JavaScript literal, and
 * some payloads are Base64-encoded first.
 */
package app.reader.bridge;

import app.util.Constants;
import com.tordenex.webview.WebviewBridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeManager {

    /**
     * Static and shared; null before init and after release, when every method that posts to it
     * throws NullPointerException.
     */
    private static Activity activity;

    /**
     * Payload served to the page by exec code 7005 and getData type 100.
     */
    private String data;

    private static JsBridgeManager instance;
    private WebView webView;
    private WebviewBridge mediator;

    public JsBridgeManager(WebView webView) {
        this.webView = webView;
    }

    public static JsBridgeManager getInstance() {
        return instance;
    }

    // encode data using BASE64 and escape it for JavaScript
    private String encodeForJs(String value){
        byte[] bytes = null;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Base64 output contains no quotes or backslashes, so the result sits safely inside the
        // single-quoted literal of the generated URL.
        return StringEscapeUtils.escapeJavaScript(new String(Base64.encodeBase64(bytes)));
    }

    private String decodeFromJs(String response){
        String data = null;
        try {
            byte[] bytes = response.getBytes("UTF-8");
            // Decoded bytes become text using the platform default charset; any failure, such as a
            // null response, is caught and null is returned.
            data = new String(Base64.decodeBase64(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public void setMediator(WebviewBridge mediator) {
        this.mediator = mediator;
    }

    public void setData(String data) {
        this.data = data;
    }

    public static void init(WebView webView, Activity activ) {
        // Only the first call takes effect; later calls with another WebView or activity are
        // ignored until release clears instance.
        if (instance == null) {
            instance = new JsBridgeManager(webView);
            activity = activ;
        }
    }

    public void notifyObservers(final String eventName, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Escaping keeps quotes from ending the literal early, e.g. it's becomes it\'s.
                String encodedData = StringEscapeUtils.escapeJavaScript(data);
                String encodedEvent = StringEscapeUtils.escapeJavaScript(eventName);
                String url = "javascript:notifyJSObservers('"+encodedEvent+"', '"+encodedData+"');";
                webView.loadUrl(url);
            }
        });
    }


    public void sendDataCallback(final String id, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String encodedData = StringEscapeUtils.escapeJavaScript(data);
                String encodedId = StringEscapeUtils.escapeJavaScript(id);
                String url = "javascript:handleGetDataCallBack('"+encodedId+"', '"+encodedData+"');";
                webView.loadUrl(url);
            }
        });
    }

    public void release() {
        // After this, getInstance returns null and the next init builds a fresh instance.
        instance = null;
        activity = null;
    }

    public void notifyConnectionChange(Boolean availability) {
        JSONObject json = new JSONObject();

        try {
            json.put("status", availability);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The page receives the event connectionChange with {"status":true} or {"status":false}.
        notifyObservers("connectionChange", json.toString());
    }


    public void sendResponseToJs(final String data, final int requestCode) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String encodedData;

                // Only request code 1004 is Base64-encoded; responses to every other code reach
                // the page as plain escaped text.
                if(requestCode == 1004) {
                    byte[] bytes = null;
                    try {
                        bytes = data.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    encodedData = new String(Base64.encodeBase64(bytes));
                }
                else
                    encodedData = StringEscapeUtils.escapeJavaScript(data);

                // The request code is passed as a quoted string, e.g. '1004'.
                String url = "javascript:handleResponseFromNative('"+requestCode+"', '" + encodedData + "');";
                webView.loadUrl(url);
            }
        });
    }

    /**
     *
     * --------------------------------------------------------------------------------------------------------------------
     * This section of the class is exposed to the web app through the JavaScript interface
     * --------------------------------------------------------------------------------------------------------------------
     */

    @JavascriptInterface
    public void closeWebview() {
        activity.finish();
    }

    @SneakyThrows
    @JavascriptInterface
    public void exec(int requestCode, String responseId, String data){

        String decodedData = decodeFromJs(data);
        // An empty decoded payload yields a null jData; any other payload must be valid JSON, or
        // the JSONException escapes unchecked through SneakyThrows.
        JSONObject jData = (decodedData.equals("")) ? null : new JSONObject(decodedData);

        // Unlisted request codes send no response at all.
        switch (requestCode) {
            case 102:
                sendTpCommResponse(responseId, "ReaderMobile", true);
                break;

            case 7005:
                // Returns whatever setData last stored, or an empty string if nothing is stored.
                sendTpCommResponse(responseId, this.data == null ? "" : this.data, true);
                break;

            case 7003:
                closeWebview();
                break;

            case 7004:
                // Requires setMediator to have been called first, otherwise this throws
                // NullPointerException.
                Boolean status = mediator.isOnline();
                JSONObject result = new JSONObject();
                result.put("status", status);
                sendTpCommResponse(responseId, result.toString(), true);
                break;

            case 7002:
                // For an empty payload jData is null and the empty string is forwarded; otherwise
                // the parsed object is re-serialized.
                mediator.request(jData == null ? decodedData : jData.toString());
                break;

            case 7006:
                sendTpCommResponse(responseId, mediator.getUserPayload(), true);
                break;

            case 7001:
                // With an empty payload jData is null, so has throws inside handleVersionCheck,
                // the exception is caught there and no response is sent.
                handleVersionCheck(jData, responseId);
                break;
        }
    }

    @SneakyThrows
    @JavascriptInterface
    public void performAction(int requestCode, String value) {

        // validates the payload as JSON
        if (!value.equals("")) {
            // The parsed object is discarded; only a parse failure matters, and it escapes through
            // SneakyThrows before anything is forwarded.
            new JSONObject(value);
        }

        switch (requestCode) {
            case 1004:
                // Unlike exec, the value arrives as plain text and is forwarded without Base64
                // decoding.
                mediator.request(value);
                break;

        }
    }

    @SneakyThrows
    @JavascriptInterface
    public void getData(String value) {
        String data = "";

        // An empty value becomes an empty object, so optInt gives dataType 0, optString gives an
        // empty id, and no case matches.
        JSONObject jData = (value.equals("")) ? new JSONObject() : new JSONObject(value);
        int dataType = jData.optInt("dataType");
        String responseId = jData.optString("id");

        Log.d("reader", "getData:" + dataType);

        switch (dataType) {

            case 102:
                data = "ReaderMobile";
                break;

            case 100:
                data = this.data;
                break;

            case 101:
                Boolean status = mediator.isOnline();
                JSONObject result = new JSONObject();
                result.put("status", status);
                data = result.toString();
                break;
        }

        // Every call answers, even for unknown types, which get an empty string.
        sendDataCallback(responseId, data);
    }

    @JavascriptInterface
    public void showLog(String value) {
        Log.d("JSLogs", value);
    }
    /**
     *
     * ---------------------------------------------------------------------------------------------------
     * --------------------------------------SECTION END--------------------------------------------------
     * ---------------------------------------------------------------------------------------------------
     */

    private void sendTpCommResponse(final String responseId, String data, final boolean status) {

        // Encoding happens on the calling thread before posting; the status flag reaches the page
        // as 'true' or 'false'.
        final String encodedData = encodeForJs(data);
        final String encodedId = StringEscapeUtils.escapeJavaScript(responseId);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = "javascript:handleResponseFromTPCommImpl('" + encodedId + "', '" + encodedData + "', '" + status + "');";
                webView.loadUrl(url);
            }
        });
    }

    private void handleVersionCheck(JSONObject jData, String responseId) {

        try {
            if(jData.has("version")) {
                // The version must equal Constants.appVersion exactly; either way the request
                // object is echoed back and only the status flag differs, and a request without a
                // version key gets no response.
                if(jData.getString("version").equals(Constants.appVersion))
                    sendTpCommResponse(responseId, jData.toString(), true);
                else
                    sendTpCommResponse(responseId, jData.toString(), false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
