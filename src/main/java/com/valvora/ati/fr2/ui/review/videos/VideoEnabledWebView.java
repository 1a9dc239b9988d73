/*
 * A WebView that records the VideoEnabledWebChromeClient given to it so isVideoFullscreen can
 * report that client's state.
 */
package com.valvora.ati.fr2.ui.review.videos;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView whose page video can go fullscreen through VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {

    private VideoEnabledWebChromeClient videoEnabledWebChromeClient;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * True while a video of the page is shown fullscreen.
     */
    public boolean isVideoFullscreen() {
        // False when no such client has been set.
        return videoEnabledWebChromeClient != null && videoEnabledWebChromeClient.isVideoFullscreen();
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // JavaScript is switched on at every call, whatever client is passed.
        getSettings().setJavaScriptEnabled(true);
        // Only a VideoEnabledWebChromeClient is recorded; the client reaches WebView in every
        // case.
        if (client instanceof VideoEnabledWebChromeClient) {
            videoEnabledWebChromeClient = (VideoEnabledWebChromeClient) client;
        }
        super.setWebChromeClient(client);
    }
}
