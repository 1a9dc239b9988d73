/*
 * Hosts a WebView that shows one page chosen by intent extras and serves much of that page's local
 * content itself. onCreate reads the extras, wires the header buttons, gets a WebviewProxy and the
 * JsBridgeManager singleton, and picks an archive: either the reader mediator's archive or an
 * EncryptedArchive opened from the URL. It then calls loadContent. ContentWebViewClient answers
 * each request under the MediaProxy base URL from storage files, app assets or that archive, and
 * hands foreign http links to another app. The back key, onBackPressed and the back button all go
 * through handleBack, and finish releases the bridge and blanks the page.
 */
package com.tordenex.webview;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.EncryptedArchive;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.reader.GroupPicker;
import com.tordenex.reader.mediaproxy.MediaProxy;

import app.reader.bridge.JsBridgeManager;
import app.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.http.util.EncodingUtils;

public class WebviewActivity extends BaseActivity {

    /**
     * Shows HTML5 fullscreen views by laying them over the window's decor view, and restores the
     * saved UI visibility and orientation when they are hidden. The fields hold what
     * onShowCustomView saves and onHideCustomView consumes. loadContent installs this client only
     * for the help page.
     */
    public class FullscreenChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;
        private int originalOrientation;
        private int originalUiVisibility;

        /**
         * Supplies a bundled drawable as the poster shown before a video starts, in place of the
         * WebView default.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            if (WebviewActivity.this == null) {
                return null;
            }
            return BitmapFactory.decodeResource(WebviewActivity.this.getApplicationContext()
                    .getResources(), R.drawable.op2_helpicon);
        }

        /**
         * Reverses onShowCustomView: it removes the overlay, restores the saved flags and
         * orientation, and then tells WebView the view is gone. It relies on an earlier
         * onShowCustomView having set customViewCallback.
         */
        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.customView);
            this.customView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.originalUiVisibility);
            setRequestedOrientation(this.originalOrientation);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while a view is already up closes the current one instead of
            // replacing it, and the new view is not added.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            // Visibility and orientation are saved before they are changed so that
            // onHideCustomView can put them back.
            this.originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.originalOrientation = getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.customView,
                    new FrameLayout.LayoutParams(-1, -1));
            // Applies a fixed set of system UI visibility flags for as long as the custom view
            // covers the window.
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }

    /**
     * Hides the loading spinner as soon as the WebView renders any picture; loadContent registers
     * it.
     */
    private class ProgressHidingPictureListener implements WebView.PictureListener {
        private ProgressHidingPictureListener() {
        }

        public void onNewPicture(WebView webView, Picture picture) {
            WebviewActivity.this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Decides, for each navigation and resource request, whether the WebView loads it normally,
     * this activity reads it from local storage, or another app opens it.
     */
    public class ContentWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Re-evaluates the back button once a page finishes, because the history may have
            // changed.
            WebviewActivity.this.updateBackButton();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // Serves content under the media proxy base URL and local files from storage, assets or the archive.
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            InputStream fileStream;
            MediaProxy mediaProxy = MediaProxy.getInstance();
            // With no MediaProxy instance, returning null lets WebView load every URL itself.
            if (mediaProxy == null) {
                return null;
            }
            String fileUrl = MediaProxy.getInstance().getBaseUrl();
            // data: URLs, and http(s) URLs outside the proxy base URL, are loaded the normal way.
            if (url.indexOf("data:") == 0) {
                return super.shouldInterceptRequest(view, url);
            }
            if (url.indexOf("http") == 0 && url.indexOf(fileUrl) == -1) {
                return super.shouldInterceptRequest(view, url);
            }
            // Dropping the query and fragment lets the extension checks and file lookups see only
            // the path; for example, "base/ch1.html?x=1#p2" becomes "base/ch1.html".
            url = WebviewActivity.this.stripQuery(url);
            if (url.indexOf(fileUrl) != -1) {
                // This takes the last four characters. .mp4 and .mp3 under the proxy are passed
                // through to the normal load instead of being read here.
                String returnUrl = url.substring(url.length() - 4, url.length());
                if (returnUrl.toLowerCase().equals(".mp4") || returnUrl.toLowerCase().equals(".mp3")) {
                    return super.shouldInterceptRequest(view, url);
                }
                if (url.contains("/storage")) {
                    // The base URL and the slash after it are removed, and the remainder is opened
                    // as a file path.
                    String filePath = url.replace(fileUrl + "/", "");
                    Log.d("JSLogs", "filePath" + filePath);
                    fileStream = WebviewActivity.this.openFileStream(filePath);
                } else if (url.indexOf("android_asset/") != -1) {
                    fileStream = WebviewActivity.this.openAssetStream(url);
                } else if (WebviewActivity.this.zipArchive != null) {
                    // This builds an archive entry name: the base is removed, double slashes
                    // collapsed, %20 turned into spaces and a leading slash dropped. For example,
                    // base + "/OEBPS/my%20page.html" becomes "OEBPS/my page.html".
                    String filePath = url.replace(fileUrl, "").replace("//", "/").replaceAll("%20", " ");
                    if (filePath.indexOf("/") == 0) {
                        filePath = filePath.substring(1, filePath.length());
                    }
                    fileStream = WebviewActivity.this.zipArchive.openStream(filePath);
                } else {
                    fileStream = null;
                }
            } else if (url.indexOf("file://") != -1) {
                fileStream = WebviewActivity.this.openFileStream(url);
            } else {
                fileStream = null;
            }
            // The MIME type comes from the extension, and other types stay null. A response object
            // is returned even when no stream was opened, so WebView does not fetch these URLs
            // itself.
            String mime = null;
            // xhtml is tested before html because a name like "page.xhtml" also ends with "html".
            if (url.endsWith("xhtml")) {
                mime = "application/xhtml+xml";
            } else if (url.endsWith("html") || url.endsWith("htm")) {
                mime = "text/html";
            } else if (url.endsWith("svg")) {
                mime = "image/svg+xml";
            } else if (url.endsWith("mp3")) {
                mime = "audio/mp3";
            } else if (url.endsWith("png")) {
                mime = "image/png";
            } else if (url.endsWith("jpg")) {
                mime = "image/jpeg";
            }
            return new WebResourceResponse(mime, "utf-8", fileStream);
        }

        /**
         * An http(s) link that is neither under the proxy base nor on the current page's host
         * opens in another app through ACTION_VIEW. Everything else loads in this WebView.
         * Returning true in both branches means WebView never navigates on its own.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.indexOf("http") == 0 && !WebviewActivity.this.isOwnContent(url)) {
                WebviewActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            view.loadUrl(url);
            WebviewActivity.this.updateBackButton();
            return true;
        }
    }

    /**
     * Set from the "url" extra, then rewritten with %20 replaced by spaces. isOwnContent uses it
     * as the reference host.
     */
    private String url;
    private ProgressBar progressBar;

    private RelativeLayout headerLayout;

    /**
     * When contentType equals Constants.sarasKey, initialData comes from the "initData" extra;
     * otherwise it comes from "hdlData".
     */
    private String contentType, initialData;

    /**
     * The zipArchive for this book.
     */
    private EncryptedArchive zipArchive;
    /**
     * Supplies zipArchive when the URL is loaded without the encrypted-archive path.
     */
    private GroupPicker readerMediator;
    private TextView titleView;
    private ImageView backButton;
    private ImageView popoutButton;
    private String title;
    private JsBridgeManager jsBridge;
    private WebviewProxy webProxy;
    /**
     * When true, loadContent adds an extra request header to the initial load.
     */
    private boolean mediaProxyEnabled;
    /**
     * When true, loadContent posts htmlData to url instead of loading it.
     */
    private boolean raiseTicketLaunch = false;
    /**
     * In popout mode, back closes the activity and the back button stays hidden.
     */
    private boolean htmlPopout;
    /**
     * openInBrowser prefers this over url when it is non-empty.
     */
    private String onlineUrl;
    private WebView webView = null;
    private String isbn = "";
    private String htmlData;
    /**
     * This one listener is shared by the back, dismiss and popout buttons and dispatches on the
     * view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back:
                    WebviewActivity.this.goBack();
                    return;
                case R.id.btn_dismiss:
                    WebviewActivity.this.closeWebview();
                    return;
                case R.id.htmlPopout:
                    WebviewActivity.this.openInBrowser();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Back is ignored entirely on the access-code page. Popouts close, and otherwise the WebView
     * steps back in its history. With no history nothing happens, so the activity stays open.
     */
    private void handleBack() {
        if (this.title.equals(getResources().getString(R.string.op2_BOOKSHELF_COMMON_GENERATE_ACCESS_CODE))) {
            return;
        }
        if (this.htmlPopout) {
            closeWebview();
        } else if (this.webView.canGoBack()) {
            this.webView.goBack();
        }
    }

    /**
     * Clears history and blanks the page before finishing; finish blanks it again.
     */
    private void closeWebview() {
        this.webView.clearHistory();
        this.webView.loadUrl("about:blank");
        this.webView.removeAllViews();
        finish();
    }

    private void goBack() {
        handleBack();
    }

    /**
     * Returns true when the link starts with the proxy base URL, or when its host matches
     * this.url's host ignoring case. It returns false when either host is missing.
     */
    private boolean isOwnContent(String link) {
        MediaProxy mediaProxy = MediaProxy.getInstance();
        if (mediaProxy != null && link.indexOf(mediaProxy.getBaseUrl()) == 0) {
            return true;
        }
        String host = Uri.parse(link).getHost();
        return host != null && this.url != null && host.equalsIgnoreCase(Uri.parse(this.url).getHost());
    }

    /**
     * When AppUtils reports activation, it opens onlineUrl, or url if onlineUrl is empty, through
     * an ACTION_VIEW intent. Otherwise it shows a long toast.
     */
    private void openInBrowser() {
        if (AppUtils.getInstance().hasActivation(this)) {
            String url = !this.onlineUrl.equals("") ? this.onlineUrl : this.url;
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return;
        }
        AppUtils.showToast(this, getString(R.string.op2_COMMON_NOT_CONNECTED_TO_INTERNET), Toast.LENGTH_LONG);
    }

    /**
     * Restyles the title for the access-code page: vertically placed with a 20-pixel left margin,
     * normal weight and a dark grey colour.
     */
    private void styleTitle() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
        lp.addRule(15);
        lp.setMargins(20, 0, 0, 0);
        this.titleView.setLayoutParams(lp);
        this.titleView.setTypeface(null, Typeface.NORMAL);
        this.titleView.setTextColor(getResources().getColor(R.color.op2_more_dark_grey));
    }

    /**
     * The back button is shown only when the WebView has history, the page is not the access-code
     * page and it is not a popout.
     */
    private void updateBackButton() {
        if (this.webView.canGoBack()) {
            if (this.title.equals(getResources().getString(R.string.op2_BOOKSHELF_COMMON_GENERATE_ACCESS_CODE))) {
                this.backButton.setVisibility(View.GONE);
            } else if (!this.htmlPopout) {
                this.backButton.setVisibility(View.VISIBLE);
            }
        } else {
            this.backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Releases the shared JsBridgeManager and unloads the page before the activity finishes, so
     * the bridge does not outlive this WebView.
     */
    public void finish() {
        JsBridgeManager jbm = JsBridgeManager.getInstance();
        if (jbm != null) {
            jbm.release();
        }
        this.webView.loadUrl("about:blank");
        this.webView.removeAllViews();
        Log.d("reader", "unload webview:");
        super.finish();
    }

    public void onBackPressed() {
        handleBack();
    }

    /**
     * Order matters here. Views and extras are read first, then the proxy and the bridge are set
     * up, and only then is content loaded, because loadContent attaches jsBridge.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.op2_activity_webview);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The extras must include "url", since it is later rewritten with replaceAll.
        this.url = bundle.getString("url");
        this.mediaProxyEnabled = bundle.getBoolean("mediaproxy_enble_url", false);
        this.htmlPopout = bundle.getBoolean("isHtmlPopout", false);
        this.onlineUrl = bundle.getString("onlineHTMLURL", "");
        this.htmlData = bundle.getString("data", "");
        this.raiseTicketLaunch = bundle.getBoolean("launchRaiseTicketHTML", false);
        // extractEncryptedPath uses isbn to find where the book's path starts inside the URL.
        this.isbn = bundle.getString("isbn");
        this.title = bundle.getString("title", "");
        this.contentType = bundle.getString("type");
        this.webView = (WebView) findViewById(R.id.browser);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.headerLayout = (RelativeLayout) findViewById(R.id.headerid);
        this.titleView = (TextView) findViewById(R.id.titleWebview);
        this.headerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.op2_topbar));
        this.backButton = (ImageView) findViewById(R.id.back);
        this.popoutButton = (ImageView) findViewById(R.id.htmlPopout);
        this.popoutButton.setVisibility(View.GONE);
        this.backButton.setVisibility(View.GONE);
        ImageView closeWebviewButton = (ImageView) findViewById(R.id.btn_dismiss);
        this.backButton.setImageResource(R.drawable.op2_ic_reader_back);
        // The title may carry HTML markup, which Html.fromHtml renders.
        this.titleView.setText(Html.fromHtml(this.title));
        this.backButton.setOnClickListener(this.clickListener);
        this.popoutButton.setOnClickListener(this.clickListener);
        closeWebviewButton.setOnClickListener(this.clickListener);
        if (this.htmlPopout && getResources().getBoolean(R.bool.op2_html5WidgetModalWindow)) {
            this.popoutButton.setVisibility(View.VISIBLE);
        }
        if (this.title.equals(getResources().getString(R.string.op2_BOOKSHELF_COMMON_GENERATE_ACCESS_CODE))) {
            this.backButton.setVisibility(View.GONE);
            styleTitle();
        }
        // When sm.c("ReaderViewMediator") is true, the object from sm.i is used as the reader
        // mediator.
        c.a.a.a.c.b.a_2 sm = AppFacade.getInstance();
        if (sm.c("ReaderViewMediator")) {
            this.readerMediator = (GroupPicker) sm.i("ReaderViewMediator");
        }
        if (this.contentType != null && this.contentType.equals(Constants.sarasKey)) {
            this.initialData = bundle.getString("initData");
        } else {
            this.initialData = bundle.getString("hdlData");
        }
        // An existing WEBVIEW_PROXY from sm.j is reused; otherwise a new WebviewProxy is made.
        if (sm.d("WEBVIEW_PROXY")) {
            this.webProxy = (WebviewProxy) sm.j("WEBVIEW_PROXY");
        } else {
            this.webProxy = new WebviewProxy("WEBVIEW_PROXY");
        }
        // The proxy needs this context for isOnline.
        this.webProxy.setContext(this);
        // init must run before getInstance so that the singleton is bound to this WebView.
        JsBridgeManager.init(this.webView, this);
        this.jsBridge = JsBridgeManager.getInstance();
        this.jsBridge.setData(this.initialData);
        this.jsBridge.setMediator(this.webProxy);
        this.url = this.url.replaceAll("%20", " ");
        if (!getResources().getBoolean(R.bool.op2_showSecuredEnrichment)
                || !this.url.contains("file://")
                || this.title.equals(getString(R.string.op2_COMMON_HELP))
                || this.title.equals(getString(R.string.op2_COMMON_ABOUT_US))) {
            if (this.readerMediator != null) {
                this.zipArchive = this.readerMediator.getGroupInfo();
            }
            loadContent(this.url);
            return;
        }
        // The returned URL points under the proxy base, and extractEncryptedPath has already set
        // zipArchive for the interceptor.
        loadContent(extractEncryptedPath(this.url, intent.getExtras().getString("encryptionKey")));
    }

    /**
     * Destroying the WebView frees its native resources when the activity goes away.
     */
    public void onDestroy() {
        if (this.webView != null) {
            this.webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Key code 4 goes to handleBack and is consumed; other keys take default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, event);
        }
        handleBack();
        return true;
    }

    /**
     * Removes the base + "/android_asset/" prefix to leave an asset path; for example, base +
     * "/android_asset/help/index.html" gives "help/index.html". It returns null if the asset
     * cannot be opened.
     */
    private InputStream openAssetStream(String url) {
        String pkey = url.replace(MediaProxy.getInstance().getBaseUrl() + "/android_asset/", "");
        AssetManager assets = getAssets();
        try {
            return assets.open(pkey.replace("//", "/"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    private InputStream openFileStream(String url) {
        String filePath = url.replace("file://", "").replace("%20", " ");
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(filePath));
            return inputStream;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return inputStream;
        }
    }

    /**
     * Configures settings and clients, loads or posts the URL, and exposes the bridge. Any
     * exception is only logged, which leaves the page unloaded.
     */
    private void loadContent(String url) {
        try {
            WebSettings ws = this.webView.getSettings();
            ws.setPluginState(WebSettings.PluginState.ON);
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setCacheMode(2);
            ws.setAppCacheEnabled(false);
            this.webView.resumeTimers();
            this.webView.setPictureListener(new ProgressHidingPictureListener());
            this.webView.setWebViewClient(new ContentWebViewClient());
            if (this.title.equals(getString(R.string.op2_COMMON_HELP))) {
                this.webView.setWebChromeClient(new FullscreenChromeClient());
            } else {
                this.webView.setWebChromeClient(new WebChromeClient());
            }
            // Remote WebView debugging is turned on only for debuggable builds on API 19 and
            // above.
            if (Build.VERSION.SDK_INT >= 19
                    && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            if (raiseTicketLaunch) {
                webView.postUrl(this.url, EncodingUtils.getBytes(htmlData, "base64")); //post the raise ticket data to the URL
            } else {
                // Proxied loads carry an extra header keyed by Constants.refererHeader with a
                // fixed value.
                if (this.mediaProxyEnabled) {
                    HashMap<String, String> extraheaders = new HashMap<String, String>();
                    extraheaders.put(Constants.refererHeader, "http://portal.example/");
                    this.webView.loadUrl(url, extraheaders);
                } else {
                    this.webView.loadUrl(url);
                }
            }
            // Page script reaches jsBridge under the name "webViewInterface".
            this.webView.addJavascriptInterface(this.jsBridge, "webViewInterface");
        } catch (Exception e) {
            Log.e("JSLog", "error ***  " + e.toString());
        }
    }

    private String extractEncryptedPath(String loadUrl, String encKey) {
        String attachmentURL = loadUrl.substring(loadUrl.indexOf(isbn) + isbn.length() + 1, loadUrl.length());
        String[] attachmentURLStr = attachmentURL.split("/");
        String zipAssetPath = attachmentURLStr[0] + "/" + attachmentURLStr[1];
        String temString = loadUrl.replace(zipAssetPath, zipAssetPath + ".zip");
        String fileToCopy = temString.replace(temString.substring(temString.indexOf(zipAssetPath + ".zip") + (zipAssetPath + ".zip").length(), temString.length()), "").replace("file://", "");
        zipArchive = new EncryptedArchive();
        // The archive key comes from the extra, passed through AppUtils.decodeXorBase64 with
        // Constants.keyBytes.
        zipArchive.open(fileToCopy, AppUtils.decodeXorBase64(encKey, Constants.keyBytes));
        Log.d("tempSplitstring", temString);
        return MediaProxy.getInstance().getBaseUrl() + attachmentURL.substring(attachmentURL.indexOf("/"), attachmentURL.length());
    }

    /**
     * Keeps the text before the first "?" and then before the first "#".
     */
    private String stripQuery(String url) {
        String tmp = url.toString();
        if (tmp.indexOf("?") != -1) {
            tmp = new StringTokenizer(tmp, "?").nextToken();
        }
        if (tmp.indexOf("#") != -1) {
            tmp = new StringTokenizer(tmp, "#").nextToken();
        }
        return tmp;
    }
}
