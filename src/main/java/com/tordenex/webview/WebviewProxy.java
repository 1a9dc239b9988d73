/*
 * Answers bridge calls with data about the signed-in user and the current book, and makes network
 * requests for the page. T fills the registry, library, user and book fields from AppFacade
 * lookups, so getUserPayload depends on T having run first. setContext must be called before
 * isOnline. request parses a JSON options object on a background thread, sends a form-encoded POST
 * or a GET through ApiClient, and passes any non-null reply to JsBridgeManager.
 */
package com.tordenex.webview;

import app.util.Constants;
import app.util.SessionState;
import app.net.ApiClient;

import app.reader.bridge.JsBridgeManager;
import c.a.a.a.b.j;

import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.DeviceProfile;
import com.tordenex.main.model.UserProxy;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewProxy extends c.a.a.a.c.e.a_2 implements j, WebviewBridge {
    private AppFacade registry;
    private BookshelfManager library;
    private UserProxy userProxy;
    private DeviceProfile user;
    private Book book;
    private Context context;

    public WebviewProxy(String name) {
        super(name);
    }

    /**
     * Encodes the string for a form body as UTF-8. Java requires UTF-8 support, so the rethrow is
     * not expected to run.
     */
    private static String encodeFormPart(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins key=value pairs with "&", in JSONObject key-iteration order; for example, {"a":"x
     * y","b":2} gives "a=x+y&b=2". A value that cannot be read is sent as empty.
     */
    private String buildQuery(JSONObject params) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator it = params.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = "";
            try {
                value = params.get(key).toString();
            } catch (JSONException err) {
                err.printStackTrace();
            }
            if (first) {
                first = false;
            } else {
                result.append('&');
            }
            result.append(encodeFormPart(key));
            result.append('=');
            result.append(encodeFormPart(value));
        }
        return result.toString();
    }

    /**
     * The name is split on spaces, so "Ann Lee Smith" gives firstName "Ann" and lastName "Lee",
     * and a single word gives an empty lastName. A failing put is only logged, and the fields
     * added so far are still returned.
     */
    public String getUserPayload() {
        String userName = this.user.getUserName();
        String[] nameArr = userName.split(" ");
        String userFirstName = nameArr[0];
        String userLastName = nameArr.length > 1 ? nameArr[1] : "";
        JSONObject data = new JSONObject();
        try {
            data.put("userId", this.user.getId());
            data.put(Constants.loginNameKey, userName);
            data.put("firstName", userFirstName);
            data.put("lastName", userLastName);
            data.put("email", this.user.getEmail());
            data.put(Constants.roleIdKey, this.user.getRole());
            data.put("bookId", this.book.getBookId());
            data.put(Constants.bookIsbnKey, this.book.getIsbn());
            // The course id is a fixed placeholder, not a looked-up value.
            data.put(Constants.courseIdKey, "courseIdNotFound");
            data.put("environment", "ReaderMobile");
            data.put("accessToken", SessionState.getInstance().getSessionId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    /**
     * The options need "url". "method" defaults to post, and any other value, compared
     * case-insensitively, becomes a GET. A POST also needs a "data" object. Any JSON error leaves
     * response null, so no reply reaches the page.
     */
    public void request(final String payload) {
        new AsyncTask<Void, Void, Void>() {
            String response = null;

            // This runs on the main thread, where the bridge reply is sent.
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (this.response != null) {
                    JsBridgeManager.getInstance().sendResponseToJs(this.response, 1004);
                }
            }

            protected Void doInBackground(Void... params) {
                ApiClient client = new ApiClient();
                try {
                    JSONObject options = new JSONObject(payload);
                    String type;
                    if (options.has("method")) {
                        type = options.getString("method");
                    } else {
                        type = "post";
                    }
                    String url = options.getString("url");
                    if (type.toLowerCase().equals("post")) {
                        JSONObject data = options.getJSONObject("data");
                        this.response = client.postBody(url, WebviewProxy.this.buildQuery(data), "application/x-www-form-urlencoded; charset=UTF-8");
                        return null;
                    }
                    this.response = client.get(url);
                    return null;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * After the superclass handling, this caches the library and user proxies from AppFacade,
     * along with the user info and the current book that getUserPayload reads.
     */
    @Override
    protected void T(String proxyName) {
        super.T(proxyName);
        this.registry = AppFacade.getInstance();
        this.library = (BookshelfManager) this.registry.j("LIBRARY_PROXY");
        this.userProxy = (UserProxy) this.registry.j("USER_PROXY");
        this.user = this.userProxy.getUserInfo();
        this.book = this.library.getCurrentBook();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Stores the value in the inherited field a_4.
     */
    @Override
    public void a(String value) {
        this.a_4 = value;
    }

    /**
     * A network type below 1 counts as offline.
     */
    public Boolean isOnline() {
        if (NetworkUtil.getNetworkType(this.context) < 1) {
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }
}
