/*
 * Holds the parsed deep-link data and makes the network calls a deep link may need. setJsonData
 * must come before a(), which builds a fresh DeeplinkData from that JSON, and DataSchemeMediator
 * reads the result through getDataScheme. ssoLogin posts the link's user ID and token or pass code
 * to the login endpoint on a background thread, and checkLoginState decides whether that login is
 * needed for a user already signed in. validateInvite fetches an invite and on success rewrites
 * the book, group and screen in the DeeplinkData. Outcomes are reported by passing name strings to
 * S and a, several of them names DataSchemeMediator handles.
 */
package com.tordenex.datascheme.proxy;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import app.net.ApiClient;

import c.a.a.a.b.j;

import com.taldatra.util.AppUtils;
import com.tordenex.datascheme.DeeplinkData;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.DeviceProfile;
import com.tordenex.main.model.UserProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeeplinkingProxy has following responsibilities :
 * 1. To set the data from the deep link.
 * 2. To provide getter method, which provides data parsed from the deep link.
 * 3. Call SSO Login in order to register the user with the concerned user id.
 */

public class DeeplinkingProxy extends c.a.a.a.c.e.a_2 implements j {

    private DeeplinkData dataScheme; /*data parsed from the deep link*/
    private c.a.a.a.c.b.a_2 facade;
    private UserProxy userProxy;
    /**
     * Package-visible; set by setJsonData and read only in a().
     */
    JSONObject jsonData;

    /**
     * The facade is fetched once, at construction, from AppFacade.
     */
    public DeeplinkingProxy(String name) {
        super(name);
        facade = AppFacade.getInstance();
    }

    /**
     * Token and pass code are added only when non-null, so a link carrying just one sends just
     * that key; on a JSONException the object is returned with the keys already put.
     */
    private JSONObject buildSsoParams(Activity activity) {
        boolean tablet;
        JSONObject ssoParameters = new JSONObject();
        try {
            String deviceId;
            deviceId = dataScheme.getDeviceId();
            tablet = dataScheme.isTablet();
            ssoParameters.put("userId", dataScheme.getUserId());
            if (dataScheme.getAccessToken() != null) {
                ssoParameters.put("accessToken", dataScheme.getAccessToken());
            }
            if (dataScheme.getOneTimePassCode() != null) {
                ssoParameters.put("oneTimePassCode", dataScheme.getOneTimePassCode());
            }

            ssoParameters.put("authenticationMode", "3");
            ssoParameters.put("deviceId", deviceId);
            ssoParameters.put("deviceInfo", buildDeviceInfo(deviceId, tablet));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return ssoParameters;
    }

    /**
     * userAgent is "Android " followed by the OS version string, for example "Android 13" for a
     * version of 13; an exception leaves the object partly filled.
     */
    private JSONObject buildDeviceInfo(String deviceId, boolean tablet) {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("id", deviceId);
            deviceInfo.put("name", AppUtils.getInstance().getDeviceModel());
            deviceInfo.put("userAgent", "Android " + AppUtils.getInstance().getOsVersion());
            deviceInfo.put("tablet", tablet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    public DeeplinkData getDataScheme() {
        return dataScheme;
    }

    /**
     * Returns true only for a non-blank body without an error key. A body with error passes its
     * error and message to facade.a under the exception handler key and returns false; null or
     * whitespace returns false without parsing, and malformed JSON is printed and also gives
     * false.
     */
    protected boolean parseValidateResponse(String result) {
        boolean responseStatus = false;
        try {
            if (result != null && result.trim().length() > 0) {
                JSONObject responseObject = new JSONObject(result);
                if (responseObject.has("error")) {
                    String error = responseObject.optString("error");
                    String errorMsg = responseObject.optString("message");
                    facade.a("INITIALIZE_EXCEPTION_HANLDER", error, errorMsg);
                } else {
                    applyDeeplinkParams(responseObject);
                    responseStatus = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseStatus;
    }

    /**
     * optString gives an empty string for a missing id, and a missing hasSubscription counts as
     * false, so the screen becomes redeemScreen.
     */
    private void applyDeeplinkParams(JSONObject responseObject) {
        dataScheme.setBookId(responseObject.optString("bookId"));
        dataScheme.setGroupId(responseObject.optString("groupId"));
        boolean isUnlockingPerformed = responseObject.optBoolean("hasSubscription");
        dataScheme.setScreenName(isUnlockingPerformed ? "myGroupsActivity" : "redeemScreen");
    }

    /**
     * doInBackground runs the GET off the main thread and onPostExecute parses on the main thread,
     * reporting successfullyValidateInvite or validate_invite_unsuccessfull; a failed request
     * leaves result null, which parses as failure.
     */
    public void validateInvite(final String inviteCode) {

        AsyncTask<Void, Void, String> validateInviteTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String result) {
                if (parseValidateResponse(result)) {
                    S("successfullyValidateInvite");
                } else {
                    S("validate_invite_unsuccessfull");
                }
                super.onPostExecute(result);
            }

            @Override
            protected String doInBackground(Void... params) {
                ApiClient client = new ApiClient();
                String result = null;
                try {
                    String inviteUrl = ApiUrls.getInviteUrl(inviteCode);
                    result = client.get(inviteUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        };
        validateInviteTask.execute();
    }

    /**
     * onPostExecute hands any response to UserProxy.handleLoginResponse and reports
     * showToastForSSOLogin with the name when the response has one, otherwise LOGIN_FAILED.
     */
    public void ssoLogin(final Activity activity) {
        Log.d("Deeplinking", "---SSO Login---");
        AsyncTask<Void, Void, Void> ssoLoginTask = new AsyncTask<Void, Void, Void>() {
            JSONObject ssoResponse = null;

            // A field initializer, so the parameters are built when the task is created on the
            // calling thread, from the DeeplinkData as it is at that moment.
            JSONObject ssoParams = buildSsoParams(activity);

            @Override
            protected void onPostExecute(Void result) {
                userProxy = (UserProxy) facade.j("USER_PROXY");
                String message = null;

                if (ssoResponse != null) {
                    Log.d("reader", "deeplink::login response received");
                    userProxy.handleLoginResponse(ssoResponse);
                    if (ssoResponse.has("name")) {
                        try {
                            message = ssoResponse.getString("name");
                            DeeplinkingProxy.this.a("showToastForSSOLogin", message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        DeeplinkingProxy.this.a("LOGIN_FAILED", "1");
                    }
                } else {
                    DeeplinkingProxy.this.a("LOGIN_FAILED", "1");
                }

                super.onPostExecute(result);
            }

            @Override
            protected Void doInBackground(Void... params) {
                ApiClient client = new ApiClient();
                try {
                    String data = ssoParams.toString();
                    // The parameters carry the access token and pass code, so they are not logged
                    Log.d("deeplinking", "ssoParameterForRequest--");
                    String response = client.postBody(ApiUrls.baseUrl + "/user/login/", data, null);
                    // Keeps the text from the first { to the last } inclusive, so x{"name":"N"}y
                    // parses as {"name":"N"}; a response without braces makes substring throw and
                    // a null response throws too, both leaving ssoResponse null.
                    ssoResponse = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                } catch (Exception e) {
                    e.printStackTrace();
                    ssoResponse = null;
                }
                return null;
            }
        };
        ssoLoginTask.execute();
    }

    /**
     * A link without a user ID, or with the ID of the current user, goes straight to
     * launchLibrary. A different ID first reports removeBookshelf and USER_LOGGED_OUT, then logs
     * in as the link's user through ssoLogin.
     */
    public void checkLoginState(Activity activity) {
        String deeplinkUserId = dataScheme.getUserId();
        if (deeplinkUserId != null) {
            userProxy = (UserProxy) facade.j("USER_PROXY");
            DeviceProfile currentUserProfile = userProxy.getUserInfo();
            if (currentUserProfile.getId().equals(deeplinkUserId)) {
                S("launchLibrary");
            } else {
                S("removeBookshelf");
                a("USER_LOGGED_OUT", Boolean.valueOf(true));
                ssoLogin(activity);
            }
        } else {
            S("launchLibrary");
        }
    }

    public void setJsonData(JSONObject object) {
        this.jsonData = object;
    }

    @Override
    public void a() {
        // Calls super.a() first, takes USER_PROXY only when facade.d is true for it, and replaces
        // dataScheme with a new DeeplinkData built from jsonData, so setJsonData must already have
        // run.
        super.a();

        if (facade.d("USER_PROXY")) {
            userProxy = (UserProxy) facade.j("USER_PROXY");
        }
        dataScheme = new DeeplinkData();
        dataScheme.populateFrom(jsonData);
    }
}
