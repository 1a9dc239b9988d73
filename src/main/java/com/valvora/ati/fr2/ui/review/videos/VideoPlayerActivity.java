/*
 * Plays one review video in a WebView, with fullscreen support from a custom chrome client.
 * onCreate reads the content area ID, the attempt ID and the attempt data from the launching
 * Intent, wires both WebView clients, then calls getAndParseURL. That method fetches the page HTML
 * over HTTPS, adds allowFullScreen to the first element that has a width attribute, and loads the
 * rewritten HTML; if no such element exists it loads the raw URL instead. onResume and onPause
 * tell ReviewViewModel that focused review content was launched or closed.
 */
package com.valvora.ati.fr2.ui.review.videos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.ViewModelProviders;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.remote.VideosApi;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.ui.BaseActivity;
import com.valvora.ati.fr2.ui.home.HomeFragment;
import com.valvora.ati.fr2.ui.review.ReviewViewModel;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class VideoPlayerActivity extends BaseActivity {

    @Inject ProjectViewModelFactory viewModelFactory;

    private ReviewViewModel viewModel;
    /**
     * Filled from Intent extras in onCreate; both IDs fall back to -1 when the extra is absent.
     */
    private int contentAreaID;
    private int testAttemptID;
    private AssessmentDataForAnAttempt dataForAnAttempt;

    private View progressBar;
    /**
     * Package-visible rather than private; it is used from the fullscreen, back-key and network
     * callbacks below.
     */
    VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        FRApp.getApp().getDiComponent().inject(this);

        Intent intent = getIntent();
        contentAreaID = intent.getIntExtra("CONTENT_AREA_ID_FOR_REVIEW", -1);
        testAttemptID = intent.getIntExtra("TEST_ATTEMPT_ID_FOR_REVIEW", -1);
        dataForAnAttempt =
                (AssessmentDataForAnAttempt) intent.getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");

        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);

        // onProgressChanged is overridden as a no-op, so page progress does nothing here; the
        // progress bar is hidden only by CustomWebViewClient.onPageFinished.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, progressBar, webView)
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };

        // Entering fullscreen ORs in the fullscreen and keep-screen-on flags; leaving clears only
        // those two bits with AND-NOT, so other window flags set elsewhere survive the toggle.
        webChromeClient.setOnToggledFullscreen(fullscreen -> {
            if (fullscreen) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

        });

        // Shown before any loading starts; it is hidden again only when a page finishes loading.
        showProgressBar();

        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(webChromeClient);
        getAndParseURL(getIntent().getStringExtra("OUTCOME_VIDEO_URL"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The launch is reported only while HomeFragment marks the app as in the foreground.
        if (HomeFragment.isAppInForeground) {
            Log.d("VA TIME-SPENT ONRESUME", String.valueOf(HomeFragment.isAppInForeground));
            ViewModelProviders.of(this, viewModelFactory)
                    .get(ReviewViewModel.class)
                    .focusedReviewContentLaunched(contentAreaID, dataForAnAttempt, testAttemptID);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("VA TIME-SPENT ONPAUSE", "CANCELLED");
        // Unlike onResume, the close is reported on every pause, whatever the foreground flag
        // says.
        ViewModelProviders.of(this, viewModelFactory)
                .get(ReviewViewModel.class).focusedReviewContentClosed();
    }

    @Override
    public void onBackPressed() {
        // When the chrome client reports that it handled the key, neither WebView history nor the
        // activity is touched.
        if (webChromeClient.onBackPressed()) {
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            // Runs only on the path that leaves the activity, so VideosFragment can launch the
            // player again.
            VideosFragment.isVideoActivityVisible = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu selection unconsumed.
        return false;
    }

    @Override
    public void showOrHideMenuItems() {
    }

    /**
     * INVISIBLE keeps the bar's layout space; the call does nothing if the bar is already hidden
     * or absent.
     */
    private void hideProgressBar() {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    class CustomWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgressBar();
        }
    }

    /**
     * A new OkHttp client with body-level logging and a Retrofit instance are built on each call.
     * The scalars converter makes the response body a raw String of HTML, and the full page URL is
     * handed to getVideoHTML.
     */
    private void getAndParseURL(String url) {

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        httpClient.addInterceptor(loggingInterceptor);
        OkHttpClient okHttpClient = httpClient.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.STUDENT_PORTAL_BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        VideosApi videosApi = retrofit.create(VideosApi.class);

        new Thread(() -> {
            final String finalURL = url.replace("http:", "https:");
            videosApi.getVideoHTML(finalURL).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // With no body the method returns without loading anything, and the progress
                    // bar stays visible.
                    if (response.body() != null) {
                        Log.d("HTML BODY is", response.body());
                    } else {
                        return;
                    }
                    Document document = Jsoup.parse(response.body());
                    // Only the first element that has a width attribute is changed; its other
                    // attributes are left as they were.
                    Elements videoElementByAttribute = document.getElementsByAttribute("width");
                    if (videoElementByAttribute.size() > 0) {
                        videoElementByAttribute.get(0).attr("allowFullScreen", "allowFullScreen");
                        String docHTML = document.toString();
                        // The whole re-serialized document is Base64-encoded without padding, to
                        // match the "base64" encoding passed to loadData. getBytes uses the
                        // platform default charset.
                        String htmlEncoded = Base64.encodeToString(docHTML.getBytes(), Base64.NO_PADDING);
                        runOnUiThread(() -> webView.loadData(htmlEncoded, "text/html", "base64"));
                    } else {
                        // The URL is read again from the Intent, so this loads the address exactly
                        // as the fragment passed it.
                        runOnUiThread(() -> webView.loadUrl(getIntent().getStringExtra("OUTCOME_VIDEO_URL")));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Failures are only logged; the WebView stays empty and the progress bar stays
                    // shown.
                    Log.e("VIDEO URL ERR", String.valueOf(t.getMessage()));
                }
            });
        }).start();

    }

}
