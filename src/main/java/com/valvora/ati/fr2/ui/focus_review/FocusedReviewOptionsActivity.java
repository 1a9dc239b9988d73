/*
 * Shows one test attempt in three swipeable pages (results, review, post-study quiz), each built
 * from the same serialized attempt in the launching intent. It also sends sort choices from the
 * menu to whoever listens, reacts to result codes from child activities by finishing or refreshing
 * pages, and fetches PDF reports on request. A PDF fetch is a fixed sequence: a fragment calls
 * downloadReport or downloadScoreExplanation, the storage permission request completes in
 * onRequestPermissionsResult, then the view model's Single is written to the public Downloads
 * folder, announced by a notification and opened in a viewer. The view model, the Rx subscriptions
 * and the inherited menu are shared by these paths.
 */
package com.valvora.ati.fr2.ui.focus_review;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.PostStudyQuizData;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.results.DownloadPDFReportResponse;
import com.valvora.ati.fr2.data.model.api.results.DownloadPDFScoreExplanation;
import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResult;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.ui.BaseActivity;
import com.valvora.ati.fr2.ui.quiz.PostStudyQuizFragment;
import com.valvora.ati.fr2.ui.results.ResultsFragment;
import com.valvora.ati.fr2.ui.results.ResultsViewModel;
import com.valvora.ati.fr2.ui.review.ReviewFragment;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.CommonUtils;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Acts as the listener for both hosted fragments, so the download requests and the study-material
 * callbacks below run in the activity with access to the pager, view model and notifications.
 */
public class FocusedReviewOptionsActivity extends BaseActivity implements ResultsFragment.DownloadResultsListener, ReviewFragment.ReviewDownloadListener {

    /**
     * Local broadcast action sent by sortItems; receivers read the chosen order from
     * INTENT_EXTRA_SORT_TYPE as a SORT_ITEMS value.
     */
    public static final String INTENT_ACTION_SORT_LIST = "INTENT_ACTION_SORT_LIST";
    public static final String INTENT_EXTRA_SORT_TYPE = "INTENT_EXTRA_SORT_TYPE";

    /**
     * Holds the builder most recently created by getNotificationBuilder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The two request codes let onRequestPermissionsResult tell which PDF was asked for once the
     * same permission pair is granted.
     */
    private final int WRITE_PERMISSION_REQ_CODE_REPORT = 119;
    private final int WRITE_PERMISSION_REQ_CODE_SCORE_EXPLANATION = 120;

    @Inject
    ProjectViewModelFactory viewModelFactory;
    /**
     * Obtained in onCreate through the injected factory and scoped to this activity; it supplies
     * both download Singles and the score-explanation template id.
     */
    private ResultsViewModel viewModel;
    /**
     * Collects every Rx subscription made here so onDestroy can dispose them together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focused_review_options);

        // Injection has to run before the view model lookup on the next line, because that lookup
        // uses the injected factory.
        FRApp.getApp().getDiComponent().inject(this);
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(ResultsViewModel.class);

        initializeUI();
    }

    private void initializeUI() {
        // The title comes from the launching intent and may be null if the caller omitted it.
        String title = getIntent().getStringExtra("INTENT_EXTRA_ATTEMPT_TITLE");
        setTitle(title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // requireNonNull throws right away if the toolbar did not become the action bar, rather
        // than failing later on a null reference.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        final SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        final ViewPager mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // These two listeners keep the tabs and pager in step in both directions: a swipe selects
        // a tab, and a tab tap moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        // redirect to Review fragment if that flag is on
        if (getIntent().hasExtra("INTENT_EXTRA_LOAD_REVIEW_TAB")
                && getIntent().getBooleanExtra("INTENT_EXTRA_LOAD_REVIEW_TAB", false)) {
            // Posting defers the page switch until the current message finishes, after the adapter
            // has been attached. Index 1 is the review page in getItem.
            Handler handler = new Handler();
            handler.post(() -> mViewPager.setCurrentItem(1));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the up arrow and the four sort entries; each sort entry becomes one local
        // broadcast rather than a direct call into a fragment.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.alphabetically:
                sortItems(SORT_ITEMS.ALPHABETICALLY);
                return true;
            case R.id.high_to_low_score:
                sortItems(SORT_ITEMS.HIGH_TO_LOW_SCORE);
                return true;
            case R.id.lastAccessed:
                sortItems(SORT_ITEMS.LAST_ACCESSED);
                return true;
            case R.id.low_to_high_score:
                sortItems(SORT_ITEMS.LOW_TO_HIGH_SCORE);
                return true;
        }
        // Items not listed above are reported as not handled.
        return false;
    }

    /**
     * Only the sort order travels in the broadcast, as the enum passed through putExtra; the lists
     * that receive it do the sorting.
     */
    private void sortItems(SORT_ITEMS items) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_SORT_LIST);
        intent.putExtra(INTENT_EXTRA_SORT_TYPE, items);
        manager.sendBroadcast(intent);
    }

    /**
     * Serves the three pages and remembers which one is showing, so the activity can toggle the
     * sort menu and find the quiz page on restart.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Updated only in setPrimaryItem and read through getCurrentFragment; it stays null until
         * the pager first sets a primary page.
         */
        private Fragment mCurrentFragment;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this repeatedly; comparing with the cached fragment means the app
            // bar and menu are restyled only when the visible page actually changes.
            if (getCurrentFragment() != object) {
                mCurrentFragment = (Fragment) object;
                final AppBarLayout appbarLayout = findViewById(R.id.appbar);
                TabLayout tabLayout = findViewById(R.id.tabs);
                if (mCurrentFragment instanceof ReviewFragment) {
                    // Review selected
                    if (menu != null) {
                        menu.findItem(R.id.menu_sort).setVisible(true);
                    }
                    // On the review page the app bar loses its shadow and the tab indicator is
                    // hidden; the other pages restore both below.
                    ViewCompat.setElevation(appbarLayout, 0);
                    tabLayout.setSelectedTabIndicatorHeight(0);
                } else {
                    if (menu != null) {
                        menu.findItem(R.id.menu_sort).setVisible(false);
                    }
                    // The card view default elevation and a 2 dp indicator, converted to pixels
                    // for the tab layout, are the styling for the results and quiz pages.
                    final float elevation = getResources().getDimension(R.dimen.cardview_default_elevation);
                    ViewCompat.setElevation(appbarLayout, elevation);
                    tabLayout.setSelectedTabIndicatorHeight((int)CommonUtils.convertDpToPixels(container.getContext(), 2));
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {

            // Each page gets the attempt read fresh from the launching intent; the quiz page also
            // gets the optional post-study quiz data, which is null if the extra is absent.
            switch (position) {
                case 0:
                    return ResultsFragment.newInstance(
                            (AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT"));
                case 1:
                    return ReviewFragment.newInstance(
                            (AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT"));
                case 2:
                    return PostStudyQuizFragment.newInstance(
                            (AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT"),
                            (PostStudyQuizData) getIntent().getSerializableExtra("POST_STUDY_QUIZ_DATA"));
            }
            // Reached only for positions outside 0 to 2, which the pager does not request because
            // getCount returns 3.
            return null;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 122: pass the attempt back to the caller, 125: refresh all fragments, 126: refresh the results page
        if (resultCode == AppConstants.QUIZ_COMPLETED_ACTIVITY_RESULT_CODE) {

            Intent intent = new Intent();
            // Assumes the launching intent carried the attempt; its id is handed back so the
            // caller knows which attempt finished.
            AssessmentDataForAnAttempt assessmentDataForAnAttempt = (AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
            intent.putExtra("TEST_ATTEMPT_ID", assessmentDataForAnAttempt.getTestAttemptID());
            if (data != null) { // if there is post study quiz results to be shown
                intent.putExtra("POST_STUDY_QUIZ_DATA", data.getSerializableExtra("POST_STUDY_QUIZ_DATA"));
            }
            // The incoming result code is passed straight through, so the caller receives the same
            // quiz-completed code.
            setResult(resultCode, intent);
            finish();
        } else if (resultCode == AppConstants.FOCUSED_REVIEW_TIME_SPENT_RESULT_CODE) {
            final ViewPager mViewPager = findViewById(R.id.container);
            if (mViewPager != null) {
                // Visits every fragment attached to the activity's fragment manager, not only the
                // pager pages, and refreshes whichever implement RefreshListener.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof RefreshListener) {
                        ((RefreshListener) fragment).refresh();
                    }
                }
            }
        } else if (resultCode == AppConstants.QUIZ_TIME_SPENT_RESULT_CODE) {
            final ViewPager mViewPager = findViewById(R.id.container);
            if (mViewPager != null) {
                if (mViewPager.getAdapter() != null) {
                    SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager.getAdapter();
                    // instantiateItem hands back the already attached results fragment when one
                    // exists, and creates it through getItem only when none does, so this
                    // refreshes the live page.
                    ResultsFragment resultsFragment = (ResultsFragment) adapter.instantiateItem(mViewPager, 0);
                    resultsFragment.refresh();
                }
            }
        }
    }

    @Override
    public void showOrHideMenuItems() {
        final ViewPager mViewPager = findViewById(R.id.container);
        if (mViewPager != null) {
            if (mViewPager.getAdapter() != null) {
                SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager.getAdapter();
                Fragment fragment = adapter.getCurrentFragment();
                if (fragment instanceof ReviewFragment) {
                    // Review selected
                    if (menu != null) {
                        menu.findItem(R.id.menu_sort).setVisible(true);
                    }
                } else {
                    if (menu != null) {
                        menu.findItem(R.id.menu_sort).setVisible(false);
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("onRestart","RESTART");
        // On return to this activity, the quiz page, if it is the visible one, is told through
        // quizStarted; other pages are left alone.
        final ViewPager mViewPager = findViewById(R.id.container);
        if (mViewPager != null) {
            if (mViewPager.getAdapter() != null) {
                SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager.getAdapter();
                Fragment fragment = adapter.getCurrentFragment();
                if (fragment instanceof PostStudyQuizFragment) {
                   ((PostStudyQuizFragment) fragment).quizStarted();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops pending download and study-material callbacks from touching this
        // activity after it is gone.
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }

    @Override
    public void downloadReport() {
        // Only asks for the storage permissions; the download itself starts in
        // onRequestPermissionsResult under this request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_REQ_CODE_REPORT);
    }

    @Override
    public void downloadScoreExplanation() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_REQ_CODE_SCORE_EXPLANATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // Both codes share one check, and requestCode then picks which PDF to download.
            case WRITE_PERMISSION_REQ_CODE_REPORT:
            case WRITE_PERMISSION_REQ_CODE_SCORE_EXPLANATION:
                // grantResults follows the order of the requested array, so index 0 is read and
                // index 1 is write storage.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    // all permissions are granted
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {

                        // The permissions are checked again through ContextCompat before either
                        // download starts.
                        if (requestCode == WRITE_PERMISSION_REQ_CODE_REPORT) { // download Report
                            downloadPDFReport();
                        } else {// download Score Explanation
                            downloadPDFScoreExplanation();
                        }
                    }
                } else {
                    // Any denial, or an empty result from a cancelled dialog, shows this toast and
                    // starts no download.
                    Toast.makeText(this, "Permissions Denied!!", Toast.LENGTH_LONG).show();
                }
        }
    }

    /**
     * Starts a score-explanation download from the saved session key. The file name uses the
     * attempt id, while the notification id comes from the view model's score-explanation template
     * id. For example, attempt 4821 is written to 4821_Score_Explanation.pdf in Downloads.
     */
    private void downloadPDFScoreExplanation() {
        // show loading view and message
        showProgressBar();

        final String sessionKey = (String) SharedPrefsUtils.getSavedDataFromPref(FRApp.getApp(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        final AssessmentDataForAnAttempt assessmentData = (AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
        // The template, scale format and locale values are sent to the view model as fixed
        // numbers; only the explanation template id varies, taken from the view model.
        final int reportTemplateId=1;
        final int scaleFormatID = 2;
        final int locale = 1;
        // The button stays disabled until the success or error path re-enables it, which keeps a
        // second tap from starting a parallel download.
        enableScoreExplnBtn(false);
        final Single<DownloadPDFScoreExplanation> single = viewModel.downloadScoreExplanation(sessionKey, reportTemplateId, viewModel.getReportTemplateExplID(), locale, scaleFormatID);
        // The in-progress notification uses the same id as the final one posted below, so
        // completion replaces it instead of adding a second entry.
        showDownloadNotification(false, null, viewModel.getReportTemplateExplID(),
                "Downloading Score Explanation...");
        // Both subscribe and observe run on the io scheduler, so the callbacks below run off the
        // main thread; every UI helper they call posts to the main looper for that reason.
        compositeDisposable.add(
                single
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(downloadPDFReportResponse -> {
                            // This response nests its bytes one level deeper than the report
                            // response does.
                            byte[] bytes = downloadPDFReportResponse.getPdfDataBytes().getPdfData();

                            //Convert byte to pdf
                            // Creates Folder
                            final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                            // mkdirs creates Downloads if it is missing and does nothing if it
                            // exists.
                            path.mkdirs();

                            // Creates file
                            final File file = new File(path, assessmentData.getTestAttemptID() + "_Score_Explanation" + ".pdf");
                            // An earlier download for the same attempt is deleted, so each
                            // download replaces the file under the same name.
                            if (file.exists()) {
                                file.delete();
                            }
                            // Write to file
                            FileOutputStream fileOutputStream = new FileOutputStream(file.getPath());
                            // Closing the buffered stream at the end of the try also closes the
                            // file stream it wraps.
                            try (BufferedOutputStream out = new BufferedOutputStream(fileOutputStream)) {
                                out.write(bytes, 0, bytes.length);
                                out.flush();
                                // The progress bar and completion notification are updated only
                                // after the bytes are flushed to the file.
                                hideProgressBar();
                                showDownloadNotification(true, file, viewModel.getReportTemplateExplID(), "Score explanation Downloaded.");
                                // Open the file automatically
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The viewer gets a content URI from this app's FileProvider,
                                // whose authority is the package name plus .provider, along with
                                // read permission on that URI.
                                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                                intent.setDataAndType(uri, "application/pdf");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // NO_HISTORY keeps the viewer out of the back stack once the user
                                // leaves it.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                startActivity(intent);
                                enableScoreExplnBtn(true);
                                Log.d("SCORE EXPLN DOWNLOADED", "SUCCESS");
                            }
                        }, error -> {
                            // On failure the progress bar is hidden, a toast is posted to the UI
                            // thread, and the notification is switched to its failure text.
                            hideProgressBar();
                            Log.e("SCORE EXPLANATION ERROR", String.valueOf(error.getMessage()));
                            runOnUiThread(() -> Toast.makeText(this, "Error during download. Please try again.", Toast.LENGTH_LONG).show());
                            showDownloadNotification(true, null, viewModel.getReportTemplateExplID(),
                                    "Error during download. Please try again.");
                            enableScoreExplnBtn(true);
                        })
        );
    }

    /**
     * Same flow as downloadPDFScoreExplanation, but the request uses the attempt id directly. The
     * attempt id also names the file, as <id>_Report.pdf, and serves as the notification id.
     */
    private void downloadPDFReport() {
        // show loading view and message

        showProgressBar();

        final String sessionKey = (String) SharedPrefsUtils.getSavedDataFromPref(FRApp.getApp(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        final AssessmentDataForAnAttempt assessmentData = (AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
        final int reportTemplateId=1;
        enableDownloadBtn(false);
        // The Single is only built here; no request runs until the subscribe call below.
        final Single<DownloadPDFReportResponse> single = viewModel.downloadPDFReport(sessionKey, reportTemplateId, assessmentData.getTestAttemptID());
        showDownloadNotification(false, null, assessmentData.getTestAttemptID(),
                "Downloading Report...");
        compositeDisposable.add(
                single
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(downloadPDFReportResponse -> {
                            // This response exposes the PDF bytes directly.
                            byte[] bytes = downloadPDFReportResponse.getPdfDataBytes();
                            //Convert byte to pdf
                            // Creates Folder
                            final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            path.mkdirs();

                            // Creates file

                            final File file = new File(path, assessmentData.getTestAttemptID() + "_Report" + ".pdf");
                            if (file.exists()) {
                                file.delete();
                            }
                            // Write to file

                            FileOutputStream fileOutputStream = new FileOutputStream(file.getPath());
                            try (BufferedOutputStream out = new BufferedOutputStream(fileOutputStream)) {
                                out.write(bytes, 0, bytes.length);
                                out.flush();
                                hideProgressBar();
                                showDownloadNotification(true, file, assessmentData.getTestAttemptID(), "Report Downloaded.");
                                // Open the file automatically
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                                intent.setDataAndType(uri, "application/pdf");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intent);
                                enableDownloadBtn(true);
                                Log.d("DOWNLOAD COMPLETED", "SUCCESS");
                            }
                        }, error -> {
                            hideProgressBar();
                            Log.e("DOWNLOAD ERROR", String.valueOf(error.getMessage()));
                            showDownloadNotification(true, null, assessmentData.getTestAttemptID(), "Error during download. Please try again.");
                            enableDownloadBtn(true);
                        })
        );
    }

    /**
     * Posts to the main looper so it can be called from the io callbacks. The button lives in a
     * fragment's layout, so the lookup returns null when that view is not attached, and the call
     * then does nothing.
     */
    private void enableDownloadBtn(boolean isEnabled) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Button downloadButton = findViewById(R.id.download);
            if (downloadButton != null) {
                downloadButton.setEnabled(isEnabled);
            }
        });
    }

    /**
     * Works like enableDownloadBtn, for the score-explanation image button.
     */
    private void enableScoreExplnBtn(boolean isEnabled) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            ImageView scoreExplnBtn = findViewById(R.id.score_explanation);
            if (scoreExplnBtn != null) {
                scoreExplnBtn.setEnabled(isEnabled);
            }
        });
    }

    /**
     * Posted to the main looper like the button helpers; the loading overlay is looked up by id
     * each time and skipped when absent.
     */
    protected void showProgressBar() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            View progressBarLayout = findViewById(R.id.activity_progress);
            if (progressBarLayout != null) {
                progressBarLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void hideProgressBar() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            View progressBarLayout = findViewById(R.id.activity_progress);
            if (progressBarLayout != null) {
                progressBarLayout.setVisibility(View.GONE);
            }
        });
    }


    /**
     * A false first argument posts or updates the indeterminate progress notification. True posts
     * the final state: with a file it opens that PDF on tap, and without one it shows fixed
     * failure text, replacing the message passed in.
     */
    private void showDownloadNotification(boolean successOrFail, File file, int notificationId, String msg) {
        if (!successOrFail) { // not completed
            showOrUpdateNotification(notificationId, getNotificationBuilder(msg));
        } else { // completed

            // Tapping on the notification should open the downloaded file if it was success, show failure msg if it was a failure.
            final NotificationCompat.Builder builder = getNotificationBuilder(msg);
            // A file is passed only from the success paths, so a non-null file marks a successful
            // download.
            if (file != null) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                intent.setDataAndType(uri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                // The notification rebuilds the same viewer intent used right after download,
                // wrapped in an immutable PendingIntent so a tap reopens the saved PDF.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                builder.setContentText(msg)
                        .setContentIntent(pendingIntent)
                        .setProgress(0, 0, false)
                        .setAutoCancel(true);
            } else {
                builder.setContentText("Download Failed!! Please try again.")
                        .setProgress(0, 0, false)
                        .setAutoCancel(true);
            }
            showOrUpdateNotification(notificationId, builder);
        }
    }

    /**
     * Posting under an id already in use replaces that notification, which is how progress turns
     * into the final state.
     */
    private void showOrUpdateNotification(int id, NotificationCompat.Builder builder) {

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Each call returns a new builder with the given text and indeterminate progress on, so
     * callers must set any final state after this.
     */
    private NotificationCompat.Builder getNotificationBuilder(String downloadTitle) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ATI GO! Android app Notifications")
                .setSmallIcon(R.drawable.ati_logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(downloadTitle)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Keeps the newest builder, replacing the previous one on every call.
        notificationBuilder = builder;
        return builder;
    }

    /**
     * Empty callbacks; only success affects the screen.
     */
    @Override
    public void loading() {
        // no op
    }

    @Override
    public void error() {
        // no op
    }

    /**
     * Decides what the results page shows from the study materials. If no item has resource type
     * 1, it shows the no-study-materials view; otherwise it passes whether every such item scored
     * strictly above 75 percent.
     */
    @Override
    public void success(ArrayList<GetStudyMaterialsResult> results) {
        // set when all the recommended quizzes have a score above 75%
        AtomicBoolean show = new AtomicBoolean(false);
        AtomicBoolean noStudyMaterials = new AtomicBoolean(false);
        // No scheduler is set, so this chain runs synchronously and the two flags are final before
        // the pager code below reads them.
        compositeDisposable.add(Observable.fromIterable(results)
                .filter(getStudyMaterialsResult -> getStudyMaterialsResult.getResourceTypeID() == 1 /*only quiz scores for a topic*/)
                .toList()
                .subscribe(getStudyMaterialsResult -> {
                    if (getStudyMaterialsResult != null && getStudyMaterialsResult.size() != 0) {
                        for (GetStudyMaterialsResult r : getStudyMaterialsResult) {
                            // For example, 8 of 10 gives 80, which passes, while 15 of 20 gives
                            // exactly 75, which fails because the test is strictly greater than.
                            float percentage = (r.getCorrect() * 100f) / r.getTotal();
                            if (!(percentage > 75f)) {
                                // This return exits only the lambda, leaving show false after the
                                // first item at or below the threshold.
                                return;
                            }
                        }
                        show.set(true);
                    } else {
                        // Reached when the filter leaves no quiz items; it takes precedence over
                        // the score check in the branch below.
                        noStudyMaterials.set(true);
                    }
                })
        );

        final ViewPager mViewPager = findViewById(R.id.container);
        if (mViewPager != null) {
            if (mViewPager.getAdapter() != null) {
                SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager.getAdapter();
                // Fetches the live results page the same way onActivityResult does, then updates
                // it on the UI thread.
                ResultsFragment resultsFragment = (ResultsFragment) adapter.instantiateItem(mViewPager, 0);
                if (noStudyMaterials.get()) {
                    runOnUiThread(resultsFragment::showNoStudyMaterialsView);
                } else {
                    runOnUiThread(() -> resultsFragment.showNoQuizAssignedView(show.get()));
                }
            }
        }
    }

    /**
     * Values carried by the sort broadcast; each one matches a sort entry in
     * onOptionsItemSelected.
     */
    public enum SORT_ITEMS {
        LAST_ACCESSED,
        ALPHABETICALLY,
        HIGH_TO_LOW_SCORE,
        LOW_TO_HIGH_SCORE
    }
}
