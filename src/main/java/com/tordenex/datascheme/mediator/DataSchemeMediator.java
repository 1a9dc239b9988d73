/*
 * Routes a deep link, given as a JSONObject from a DeeplinkingActivity, to the right screen. a()
 * hands the JSON to a DeeplinkingProxy, takes the DeeplinkData it holds, and sets up the shared
 * proxies and commands under fixed string keys. It then calls verifyDataScheme at once or leaves
 * that to a launchWithDataScheme name arriving in a(g). handleDeeplink chooses between password
 * reset, signup verification, the bookshelf, the login screen or an SSO login by the proxy, whose
 * outcome comes back through the names listed in c(). One Intent field serves every launch, and
 * finishDeeplinking ends the deep-link activity once a screen is chosen.
 */
package com.tordenex.datascheme.mediator;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import app.errors.ErrorHandler;
import app.upload.AnnotationUploader;

import c.a.a.a.b.g;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.datascheme.DeeplinkData;
import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.datascheme.proxy.DeeplinkingProxy;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.command.LoginCommand;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.DeviceProfile;
import com.tordenex.main.model.UserProxy;

import org.json.JSONObject;

/*
 * Purpose : To get data from the url, launch the activity accordingly
 */

@SuppressWarnings({"unused"})
public class DataSchemeMediator extends c.a.a.a.c.c.a_2 {
    private String logTag = "DeepLinking";
    private DeeplinkingActivity activity;
    private JSONObject jsonData;

    private UserProxy userProxy;
    private c.a.a.a.c.b.a_2 facade;
    private DownloadManagerProxy downloadProxy;
    private AnnotationUploader uploadProxy;
    private BookshelfManager libraryProxy;
    private DeeplinkData dataScheme;
    // Outcome code of the last handleDeeplink call: 0 reset password, 1 signup verification, 2
    // bookshelf, 4 login screen; it stays -1 until one of those runs, and the two SSO paths leave
    // it unchanged.
    private int result = -1;
    private DeeplinkingProxy deeplinkingProxy;
    // Created once and reused by every launch method, so the class, flags and extras set by an
    // earlier launch are still on it at the next one.
    private Intent intent;

    // Only stores its arguments; the facade and proxies are set up later in a().
    public DataSchemeMediator(DeeplinkingActivity activity, JSONObject jsonData) {
        super("DataSchemeMediator", activity);
        this.jsonData = jsonData;
        this.activity = activity;
        intent = new Intent();
    }

    // When facade.d is false for DOWNLOAD_PROXY a new proxy is built, otherwise the result of
    // facade.j is cast and reused; in both cases the instance is then passed to facade.a.
    private void initDownloadProxy() {
        if (!facade.d("DOWNLOAD_PROXY")) {
            downloadProxy = new DownloadManagerProxy("DOWNLOAD_PROXY");
        } else {
            downloadProxy = (DownloadManagerProxy) facade.j("DOWNLOAD_PROXY");
        }
        facade.a(downloadProxy);
    }

    // Passes a new ErrorHandler to facade.a only when facade.b is false for this key, so repeated
    // deep links do not add another; DeeplinkingProxy passes server error details to facade.a with
    // this same key.
    private void initExceptionHandler() {
        if (!facade.b("INITIALIZE_EXCEPTION_HANLDER")) {
            facade.a("INITIALIZE_EXCEPTION_HANLDER", new ErrorHandler());
        }
    }

    // A new BookshelfManager gets two flags read from boolean resources before it is passed to
    // facade.a; an existing one is reused without them being set again.
    private void initLibraryProxy() {
        if (!facade.d("LIBRARY_PROXY")) {
            libraryProxy = new BookshelfManager("LIBRARY_PROXY");
            Resources rs = activity.getResources();
            libraryProxy.setResourceFlags(rs.getBoolean(R.bool.op2_showSecuredEnrichment), rs.getBoolean(R.bool.op2_isTOSendResourceLink));
            this.facade.a(libraryProxy);
        } else {
            libraryProxy = (BookshelfManager) facade.j("LIBRARY_PROXY");
        }
        this.facade.a(libraryProxy);
    }

    // Same guard as initExceptionHandler, for a LoginCommand under INITIALIZE_LOGIN.
    private void initLoginProxy() {
        if (!facade.b("INITIALIZE_LOGIN")) {
            facade.a("INITIALIZE_LOGIN", new LoginCommand());
        }
    }

    // Unlike the download and library proxies, an existing AnnotationUploader is only fetched and
    // not passed to facade.a again.
    private void initUploadProxy() {
        if (!facade.d("UPLOAD_PROXY")) {
            uploadProxy = new AnnotationUploader("UPLOAD_PROXY");
            this.facade.a(uploadProxy);
        } else {
            uploadProxy = (AnnotationUploader) this.facade.j("UPLOAD_PROXY");
        }
    }

    // Clears the task so the login screen starts on its own, then finishes the deep-link activity.
    private void launchLoginScreen() {
        intent.setClass(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.activity.startActivity(intent);
        finishDeeplinking();
    }

    // The extra tells BookshelfActivity whether it was opened from a deep link, and the task is
    // cleared only when facade.c is true for BookshelfViewMediator. This method does not finish
    // the deep-link activity, so the callers in handleDeeplink and a(g) call finishDeeplinking
    // after it.
    private void launchBookshelf(boolean loadedFromDataScheme) {
        Log.d("Deep", "LaunchLibrary--DataSchemeMediator");
        intent.setClass(activity, BookshelfActivity.class);
        if (facade.c("BookshelfViewMediator")) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra("loadedFromDataScheme", loadedFromDataScheme);
        activity.startActivity(intent);
    }

    // Must run after initDeeplinkingProxy in a(); it reads USER_PROXY first, which
    // verifyDataScheme and handleDeeplink rely on, and then sets up the remaining proxies and
    // commands.
    private void registerProxies() {
        /** Facade **/
        this.facade = R0();
        userProxy = (UserProxy) R0().j("USER_PROXY");
        Log.d(logTag, "registerProxies-----userProxy" + userProxy);
        initLibraryProxy();
        initDownloadProxy();
        initUploadProxy();
        initLoginProxy();
        initExceptionHandler();
    }

    private void initDeeplinkingProxy() {
        if (!facade.d("DEEPLINKING_PROXY")) {
            deeplinkingProxy = new DeeplinkingProxy("DEEPLINKING_PROXY");
        } else {
            deeplinkingProxy = (DeeplinkingProxy) facade.j("DEEPLINKING_PROXY");
        }
        // setJsonData runs before facade.a because DeeplinkingProxy.a() builds its DeeplinkData
        // from jsonData and would otherwise read an earlier link.
        deeplinkingProxy.setJsonData(jsonData);
        facade.a(deeplinkingProxy);
    }

    // A secured user is marked logged in before ForgotPasswordActivity opens in reset mode with
    // the recovery code taken from the link.
    private void launchResetPassword(String recoveryCode, boolean userSecured) {
        if (userSecured) {
            userProxy.setLoggedIn(true);
        }
        intent.setClass(activity, ForgotPasswordActivity.class);
        intent.putExtra("resetPassword", true);
        intent.putExtra("recoveryCode", recoveryCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        finishDeeplinking();
    }

    // Finishes the activity held by the BookshelfMediator stored as BookshelfViewMediator, if
    // there is one; the local variable activity shadows the field.
    private void finishBookshelf() {
        if (facade.c("BookshelfViewMediator")) {
            BookshelfMediator mediator = (BookshelfMediator) facade.i("BookshelfViewMediator");
            Activity activity = mediator.getBookshelfActivity();
            activity.finish();
        }
    }

    // Clears the JSON and the URI on the activity's intent, so a later read of that intent finds
    // no deep link, and then finishes the activity.
    public void finishDeeplinking() {
        jsonData = null;
        activity.getIntent().setData(null);
        activity.finish();
        facade.g("DataSchemeMediator");
    }

    // Drops the proxy and the parsed data; handleDeeplink skips this for an invite page on the
    // login path so the link data stays available.
    public void unregisterDeeplinkingProxy() {
        facade.h("DEEPLINKING_PROXY");
        deeplinkingProxy = null;
        dataScheme = null;
    }

    /* Verifying the deep-link and passing the concerned parameters */
    protected int verifyDataScheme() {
        // Without user info no route is chosen and the stored result, -1 on a first call, is
        // returned unchanged.
        String pageName = dataScheme.getScreenName();
        DeviceProfile user = userProxy.getUserInfo();
        if (user != null) {
            result = handleDeeplink(pageName, user);
        }
        return result;
    }

    // The deep-link proxy and its DeeplinkData are set up before the shared proxies. If facade.c
    // is true for ApplicationMediator the link is handled at once; otherwise INITIALIZE_APP and
    // the activity go to facade.a and handling waits for launchWithDataScheme in a(g).
    @Override
    public void a() {
        try {
            /** For Register **/
            this.facade = R0();
            /** Init Deep-link proxy **/
            initDeeplinkingProxy();
            /** Parsing data from deep-link **/
            dataScheme = deeplinkingProxy.getDataScheme();
            /* Register Proxies */
            registerProxies();
            if (this.facade.c("ApplicationMediator")) {
                Log.d(logTag, "onRegister");
                verifyDataScheme();
            } else {
                facade.a("INITIALIZE_APP", this.activity);
                // Re-reads USER_PROXY after the INITIALIZE_APP call, replacing the value
                // registerProxies stored.
                userProxy = (UserProxy) R0().j("USER_PROXY");
            }
        } catch (Exception e) {
            // Any failure, such as a missing DeeplinkData, is logged and the deep-link activity
            // is finished.
            Log.e(logTag, "Deep link handling failed", e);
            finishDeeplinking();
        }

    }

    // On failure the caller's message is shown over the login screen; on success it is replaced by
    // the registration-success string and the bookshelf opens without the deep-link flag.
    public void showSignupResult(String message, boolean status) {
        if (!status) {
            launchLoginScreen();
        } else {
            message = activity.getResources().getString(R.string.op2_SIGNUP_ACCOUNT_REGISTER_SUCCESS);
            launchBookshelf(false);
        }
        AppUtils.showToast(activity, message, Toast.LENGTH_LONG);
    }

    public void setJsonData(JSONObject jsonData) {
        this.jsonData = jsonData;
    }

    // Lists exactly the seven names that a(g) compares against.
    @Override
    public String[] c() {
        return new String[]{
                "launchWithDataScheme",
                "LAUNCH_LOGIN",
                "BOOKSHELF_DATA_FETCHED",
                "launchLibrary",
                "showToastForSSOLogin",
                "removeBookshelf",
                "LOGIN_FAILED"
        };
    }

    // A null profile or a null logged-in flag counts as not secured, which also avoids unboxing a
    // null Boolean.
    private boolean isUserSecured(DeviceProfile userProfile) {
        return userProfile != null && userProfile.isLoggedIn() != null && userProfile.isLoggedIn();
    }

    // Like showSignupResult, but the caller's message is shown in both outcomes.
    public void showMessageAndLogin(String message, boolean status) {
        if (!status) {
            launchLoginScreen();
        } else {
            launchBookshelf(false);
        }
        AppUtils.showToast(activity, message, Toast.LENGTH_LONG);
    }

    // Pages regenerate and registration are handled whatever the login state. For other pages, a
    // link with neither access token nor one-time pass code opens the bookshelf (secured, result
    // 2) or the login screen (not secured, result 4). A link with either one goes to the proxy,
    // checkLoginState when secured or ssoLogin otherwise, and returns early without
    // finishDeeplinking, leaving the activity open for the asynchronous result.
    protected int handleDeeplink(String pageName, DeviceProfile user) {
        boolean userSecured = isUserSecured(user);
        /* Allowing access with pageName and type from the host */
        if (pageName != null && pageName.equals("regenerate")) {
            launchResetPassword(dataScheme.getRecoveryCode(), userSecured);
            result = 0;
            unregisterDeeplinkingProxy();
        } else if (pageName != null && pageName.equals("registration")) {
            handleVerification(dataScheme.isActivateSuccess(), userSecured);
            result = 1;
            unregisterDeeplinkingProxy();
        } else {
            if (userSecured) {
                if (dataScheme.getAccessToken() == null && dataScheme.getOneTimePassCode() == null) {
                    launchBookshelf(true);
                    result = 2;
                } else {
                    deeplinkingProxy.checkLoginState(this.activity);
                    return result;
                }
            } else {
                if (dataScheme.getAccessToken() == null && dataScheme.getOneTimePassCode() == null) {
                    // Example: an invite link for a logged-out user without tokens opens login
                    // with result 4 and keeps the proxy, while any other page name also
                    // unregisters it.
                    launchLoginScreen();
                    result = 4;
                    /* Keep the deep link data when the page is an invite */
                    if (!"invite".equals(pageName))
                        unregisterDeeplinkingProxy();
                } else {
                    deeplinkingProxy.ssoLogin(this.activity);
                    return result;
                }
            }
        }

        // Reached by every branch that launched a screen itself; the two SSO branches have already
        // returned.
        finishDeeplinking();
        return result;

    }

    // result is the activation flag from the link and status is userSecured, which decides between
    // the bookshelf and the login screen.
    private void handleVerification(boolean result, boolean status) {
        if (result) {
            showSignupResult(activity.getResources().getString(R.string.op2_ACCOUNT_VERIFICATION), status);
            return;
        }
        showMessageAndLogin(activity.getResources().getString(R.string.op2_COMMON_SIGNUP_FAIL), status);
    }

    @Override
    public void a(g mn) {
        // Dispatches on the name string of mn; a name not listed here does nothing.
        String type = mn.getName();


        if (type.equals("launchWithDataScheme")) {
            Log.d(logTag, "handleNotification----verifyDataScheme");
            verifyDataScheme();
        } else if (type.equals("LAUNCH_LOGIN")) {
            launchLoginScreen();
        } else if (type.equals("BOOKSHELF_DATA_FETCHED") || type.equals("launchLibrary")) {
            Log.d("Deep", "DataSchemeMediator--BOOKSHELF_DATA_FETCHED--notification");
            // Re-reads LIBRARY_PROXY, opens the bookshelf marked as deep-linked, then finishes the
            // deep-link activity.
            libraryProxy = (BookshelfManager) R0().j("LIBRARY_PROXY");
            launchBookshelf(true);
            finishDeeplinking();
        } else if (type.equals("showToastForSSOLogin")) {
            Log.d("Deeplinking", "DataSchemeMediator----ShowToastForSSOLogin");
            // The body is cast to String as the user name; a name N gives the SSO message string,
            // a space, then N.
            String name = (String) mn.getBody();
            String message = activity.getResources().getString(R.string.op2_sso_login_message) + " " + name;
            AppUtils.showToast(activity, message, Toast.LENGTH_SHORT);
        } else if (type.equals("removeBookshelf")) {
            this.finishBookshelf();
        } else if (type.equals("LOGIN_FAILED")) {
            // Shows the invalid-user string, then restarts at login, which also finishes the
            // deep-link activity.
            String message = activity.getResources().getString(R.string.op2_SERVICE_ERROR_INVALID_USER);
            AppUtils.showToast(activity, message, Toast.LENGTH_SHORT);
            launchLoginScreen();
        }
    }
}
