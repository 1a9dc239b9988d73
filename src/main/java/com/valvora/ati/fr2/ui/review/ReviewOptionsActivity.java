/*
 * Shows a three-tab focused review screen (contents, videos, templates) built from intent extras,
 * reports the review content as launched or closed to ReviewViewModel, and downloads template PDFs
 * into public Downloads. onResume reports a launch while the app is in the foreground. onPause
 * reports a close unless the ebook contents are showing, and onDestroy reports one in every case.
 * A template download runs in order: downloadTemplate stores the name and asks for storage
 * permissions, onRequestPermissionsResult calls downloadPDFTemplate when both are granted, and the
 * body is then streamed to a file on an IO thread before a notification is updated and the PDF is
 * opened. Back and Up both finish with the time-spent result code.
 */
package com.valvora.ati.fr2.ui.review;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.review.FocusedReviewData;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.ui.BaseActivity;
import com.valvora.ati.fr2.ui.home.HomeFragment;
import com.valvora.ati.fr2.ui.review.contents.ContentsFragment;
import com.valvora.ati.fr2.ui.review.templates.TemplatesFragment;
import com.valvora.ati.fr2.ui.review.videos.VideosFragment;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * Implements DownloadTemplatesListener so the templates page can start a download through
 * downloadTemplate.
 */
public class ReviewOptionsActivity extends BaseActivity implements TemplatesFragment.DownloadTemplatesListener,
        LifecycleObserver {
    @Inject
    ProjectViewModelFactory viewModelFactory;
    private ReviewViewModel viewModel;
    /**
     * Request code that ties the permission result back to a template download.
     */
    private final int WRITE_PERMISSION_REQ_CODE_TEMPLATE = 118;
    /**
     * Name from the latest download request; it is read only after the permission result arrives,
     * so it must be set before permissions are requested.
     */
    String templateToDownload;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the template download subscription so that onDestroy can dispose it along with the
     * activity; it is created in the constructor, so it exists before any download can start.
     */
    private CompositeDisposable compositeDisposable;

    public ReviewOptionsActivity() {
        compositeDisposable = new CompositeDisposable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_options);
        FRApp.getApp().getDiComponent().inject(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Scoped to this activity; onResume gets this same instance again through the same
        // factory.
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(ReviewViewModel.class);

        // Set up the ViewPager with the sections adapter
        ReviewSectionsPagerAdapter reviewSectionsPagerAdapter = new ReviewSectionsPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(reviewSectionsPagerAdapter);

        // Setup tabs with view pager
        TabLayout tabs = findViewById(R.id.tabs);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    public class ReviewSectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Page last passed to setPrimaryItem, which is the page on screen; null until the pager
         * sets one.
         */
        private Fragment mCurrentFragment;

        Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        ReviewSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Extras are read again for each page that is built; a missing int extra becomes -1.
            FocusedReviewData focusedReviewData = getIntent().getParcelableExtra("FOCUSED_REVIEW_DATA_FOR_REVIEW");
            int focusedReviewContentAreaID = getIntent().getIntExtra("CONTENT_AREA_ID_FOR_REVIEW", -1);
            int testAttemptId = getIntent().getIntExtra("TEST_ATTEMPT_ID_FOR_REVIEW", -1);
            AssessmentDataForAnAttempt assessmentDataForAnAttempt = (AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
            switch (position) {
                case 0:
                    return ContentsFragment.newInstance(focusedReviewData, focusedReviewContentAreaID, testAttemptId);
                case 1:
                    // Only the videos page also receives the assessment data extra; the raw
                    // ArrayList casts pass the lists on in the form the review data returns them.
                    return VideosFragment.newInstance((ArrayList) focusedReviewData.getOutcomeVideos(), focusedReviewContentAreaID,(AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT"), testAttemptId);
                case 2:
                    return TemplatesFragment.newInstance((ArrayList) focusedReviewData.getActiveLearningTemplates());
                default:
                    return null;
            }
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The reference changes only when the pager reports a different page, before the
            // superclass does its own primary-item handling.
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Three pages, matching the cases in getItem; any position from 3 upward would give
            // null.
            return 3;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the content as launched only while the app is marked as in the foreground,
        // passing the same content area, attempt and attempt ID extras the pages receive.
        if (HomeFragment.isAppInForeground) {
            Log.d("FR TIME-SPENT ONRESUME", String.valueOf(HomeFragment.isAppInForeground));
            //call when app is onResume and App is in Foreground
            ReviewViewModel viewModel = ViewModelProviders.of(this, viewModelFactory).get(ReviewViewModel.class);
            viewModel.focusedReviewContentLaunched(getIntent().getIntExtra("CONTENT_AREA_ID_FOR_REVIEW", -1), (AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT"), getIntent().getIntExtra("TEST_ATTEMPT_ID_FOR_REVIEW", -1));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closing is skipped while the ebook contents are visible, so a pause then leaves the
        // tracking open; it is also skipped when no timer has been started.
        if (viewModel != null && viewModel.frTimeSpentTimer != null && !ContentsFragment.isEbookContentsVisible) {
            //call when app is onPause and Timer is Running
            Log.d("FR TIME-SPENT ONPAUSE", "CANCELLED");
            Log.d("FR TIME-SPENT EBOOK", String.valueOf(ContentsFragment.isEbookContentsVisible));

            viewModel.focusedReviewContentClosed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reports the close whatever the timer or ebook state is, then disposes any template
        // download still running.
        if (viewModel != null) {
            viewModel.focusedReviewContentClosed();
        }

        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so it returns the same result code as Back.
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void showOrHideMenuItems() {
        // Hide all the menu item not required in review screen
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.menu_sort).setVisible(false);
    }

    /**
     * Finishes with the review result code.
     */
    @Override
    public void onBackPressed() {
        // Only the result code is set, with no result Intent, whether the screen is left by Back
        // or by Up.
        setResult(AppConstants.FOCUSED_REVIEW_TIME_SPENT_RESULT_CODE);
        finish();
    }

    @Override
    public void downloadTemplate(String templateName) {
        // Kept in the field because the permission answer arrives later, in
        // onRequestPermissionsResult, which then downloads this name.
        templateToDownload = templateName;
        // Permission request
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_REQ_CODE_TEMPLATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int grantResults[]) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_PERMISSION_REQ_CODE_TEMPLATE) {
            // Both permissions must be granted; indexes 0 and 1 follow the read-then-write order
            // of the request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                downloadPDFTemplate();
            } else {
                Toast.makeText(this, "Permissions Denied!!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void downloadPDFTemplate() {
        // A null or empty name does nothing, so no progress bar or notification appears.
        if (templateToDownload != null && !TextUtils.isEmpty(templateToDownload)) {
            showProgressBar(R.id.activity_progress);
            // Copied to a final local so the callbacks keep this name even if templateToDownload
            // is changed by a later request in the meantime.
            final String templateName = templateToDownload;

            // Server file name: spaces become underscores and a suffix is added, so "Concept Map"
            // gives "Concept_Map_form.pdf", while the saved file keeps the plain name, "Concept
            // Map.pdf".
            String pdfName = templateToDownload.replace(' ', '_') + "_form.pdf";
            Single<ResponseBody> template = viewModel.downloadPDFTemplate(URLHelper.downloadTemplatePDF(pdfName));
            // Show start download notification
            showDownloadNotification(false, null, templateToDownload.hashCode(), "Downloading " + templateToDownload + " Template...");

            // Subscribing and observing are both on the IO scheduler, so the file write below runs
            // off the main thread, as do the progress bar and notification calls made from it.
            compositeDisposable.add(template
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(responseBody -> {
                        InputStream inputStream = null;
                        OutputStream outputStream = null;

                        // create file on disk
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        // Creates the Downloads directory if it does not exist yet.
                        path.mkdirs();
                        File file = new File(path, templateName + ".pdf");
                        // Remove an earlier copy of the file
                        if (file.exists()) {
                            file.delete();
                        }

                        boolean copied = false;
                        try {
                            // Copies in 4096-byte chunks until read returns -1; fileSize only
                            // feeds the log and is -1 when the response gives no length.
                            byte[] fileReader = new byte[4096];
                            long fileSize = responseBody.contentLength();
                            long fileSizeDownloaded = 0;

                            inputStream = responseBody.byteStream();
                            outputStream = new FileOutputStream(file);

                            while (true) {
                                int read = inputStream.read(fileReader);
                                if (read == -1) {
                                    break;
                                }
                                outputStream.write(fileReader, 0, read);
                                fileSizeDownloaded += read;
                                Log.d("TEMPLATE DOWNLOAD", "file download: " + fileSizeDownloaded + " of " + fileSize);
                            }
                            outputStream.flush();
                            // Set only after the last chunk is flushed, so an IOException during
                            // the copy leaves it false and the finally block shows the error
                            // notice.
                            copied = true;
                        } catch (IOException e) {
                            Log.e("DOWNLOAD ERROR", String.valueOf(e.getMessage()));
                        } finally {
                            // The streams are closed first, before the viewer is started. The
                            // completion notice and the PDF viewer follow only a complete copy.
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            hideProgressBar(R.id.activity_progress);
                            // Every notification for this download uses templateName.hashCode() as
                            // its ID, so the completion or error notice replaces the starting one
                            // instead of adding a second.
                            if (copied) {
                                // show PDF and update notification
                                showDownloadNotification(true, file, templateName.hashCode(), templateName + " Template Downloaded.");
                                // Use Intent getUriForFile() to allow another app to access file
                                Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
                                pdfViewIntent.setDataAndType(FileProvider.getUriForFile(ReviewOptionsActivity.this,
                                        getApplicationContext().getPackageName() + ".provider", file), "application/pdf");
                                pdfViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Required to read the file contents
                                // NO_HISTORY keeps the viewer out of the back stack once the user
                                // leaves it.
                                pdfViewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(pdfViewIntent);
                                // Success
                                Log.d("DOWNLOAD COMPLETED", "SUCCESS");
                            } else {
                                showDownloadNotification(true, null, templateName.hashCode(), "Error during download. Please try again.");
                            }
                        }
                    }, throwable -> {
                        // Handles errors from the request itself: the progress bar is hidden and
                        // the error notice reuses the same notification ID.
                        hideProgressBar(R.id.activity_progress);
                        Log.e("DOWNLOAD ERROR", String.valueOf(throwable.getMessage()));
                        // show error message and update notification
                        showDownloadNotification(true, null, templateName.hashCode(), "Error during download. Please try again.");
                    }));
        }
    }

    // Updates download progress on notification
    private void showDownloadNotification(boolean isDownloadCompleted, File file, int notificationID, String title) {
        // Before completion, the notification shows an indeterminate progress bar with the title
        // as its text.
        if (!isDownloadCompleted) {
            showOrUpdateNotification(notificationID, getNotificationBuilder(title));
        } else {
            NotificationCompat.Builder completedNotificationBuilder = getNotificationBuilder(title);

            // With a file, tapping the notice opens the PDF through the same FileProvider URI that
            // the activity opens directly.
            if (file != null) {
                // Use Intent getUriForFile() to allow another app to access file
                Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
                pdfViewIntent.setDataAndType(FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider", file), "application/pdf");
                pdfViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Required to read the file contents
                pdfViewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                // FLAG_IMMUTABLE keeps the wrapped intent fixed once it is handed to the system.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, pdfViewIntent, PendingIntent.FLAG_IMMUTABLE);
                // setProgress(0, 0, false) removes the indeterminate bar that
                // getNotificationBuilder adds, and auto-cancel dismisses the notice when it is
                // tapped.
                completedNotificationBuilder.setContentText(title)
                        // Set the intent that will fire when the user taps the notification
                        .setContentIntent(pendingIntent)
                        .setProgress(0, 0, false)
                        .setAutoCancel(true);
            } else {
                // No file, show error notification
                completedNotificationBuilder.setContentText("Download Failed!! Please try again.")
                        .setProgress(0, 0, false)
                        .setAutoCancel(true);
            }

            // In the no-file case the caller's title is replaced by the fixed failure text, so the
            // title is shown as content only on success.
            showOrUpdateNotification(notificationID, completedNotificationBuilder);
        }
    }

    private void showOrUpdateNotification(int notificationID, NotificationCompat.Builder notification) {
        // Show the notification, or update the one with the same ID
        NotificationManagerCompat.from(this).notify(notificationID, notification.build());
    }

    /**
     * setProgress(0, 0, true) makes every new notification indeterminate; only completed notices
     * clear it.
     */
    private NotificationCompat.Builder getNotificationBuilder(String title) {
        // A new builder for every notification, so no content intent or auto-cancel set earlier
        // stays on it.
        // On Android 8 and later, this channel ID must belong to a registered channel or the
        // notification is not shown.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ATI GO! Android app Notifications")
                .setSmallIcon(R.drawable.ati_logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(title)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // The most recent builder is also kept in the field.
        notificationBuilder = builder;

        return builder;
    }

    public void refreshSessionCreds() {
        // Public so that code outside this activity can start the base class session refresh using
        // this activity's progress view.
        handleSessionRefreshAndRetry(viewModelFactory, R.id.activity_progress);
    }

    @Override
    protected void onSessionRefreshed() {
        // Finds the adapter through the pager, and through it the page currently shown.
        ViewPager viewPager = findViewById(R.id.container);
        ReviewSectionsPagerAdapter pagerAdapter = ((ReviewSectionsPagerAdapter) viewPager.getAdapter());
        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getCurrentFragment();
            if (fragment instanceof ContentsFragment) {

            }
        }
    }

}
