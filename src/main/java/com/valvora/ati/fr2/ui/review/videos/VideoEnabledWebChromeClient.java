/*
 * Handles the WebView's fullscreen-video callbacks by swapping which of two activity views is
 * visible. onShowCustomView stores the page's video view and its callback, hides the non-video
 * view and adds the video view to the video container. onHideCustomView undoes this, tells WebView
 * the view is released and clears the stored state. Both report the new state to an optional
 * ToggledFullscreenCallback, and onBackPressed lets Back end fullscreen.
 */
package com.valvora.ati.fr2.ui.review.videos;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Moves a page's fullscreen video view into videoLayout and hides nonVideoLayout while it plays,
 * telling the activity through ToggledFullscreenCallback.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;
    private final VideoEnabledWebView webView;

    private boolean isVideoFullscreen;
    private View videoViewContainer;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        isVideoFullscreen = true;
        videoViewContainer = view;
        // The loading view is optional; a null one is skipped.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        videoViewCallback = callback;

        // INVISIBLE keeps the page's layout size while it is hidden.
        activityNonVideoView.setVisibility(View.INVISIBLE);
        // MATCH_PARENT makes the video fill the whole container.
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // With no fullscreen video, including a second call after one hide, this returns, so
        // onCustomViewHidden and the toggle callback fire once per show.
        if (!isVideoFullscreen) {
            return;
        }
        activityVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.removeView(videoViewContainer);
        activityNonVideoView.setVisibility(View.VISIBLE);

        // Tells WebView the custom view it handed over has been hidden.
        if (videoViewCallback != null) {
            videoViewCallback.onCustomViewHidden();
        }
        // Cleared so the next show starts from empty state and the removed view is no longer held.
        isVideoFullscreen = false;
        videoViewContainer = null;
        videoViewCallback = null;

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    /**
     * Leaves fullscreen if a video is shown fullscreen.
     *
     * @return true when Back was used to leave fullscreen
     */
    public boolean onBackPressed() {
        // Returning true lets the caller treat Back as used; false leaves Back to it.
        if (isVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
