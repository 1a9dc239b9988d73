/*
 * Runs one quiz attempt on screen and reports how it ended to the activity that started it. If the
 * activity-scoped QuizViewModel holds no questions, the attempt passed as an intent extra is
 * fetched from the API, handed to the view model and shown in a QuizFragment. On completion that
 * fragment is swapped for QuizResultsFragment under the same tag, so later code can tell which
 * stage is showing. Leaving mid-quiz, or a session timeout, posts the quiz status, syncs it, then
 * finishes; leaving from results returns the score. The view model calls back through
 * StatusAndTimeoutListener, and user interactions restart its inactivity countdown.
 */
package com.valvora.ati.fr2.ui.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.PostStudyQuizData;
import com.valvora.ati.fr2.data.model.api.login.AuthenticateResponse;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.QuizApiResponse;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.TestSection;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.UserSessionStatusDetail;
import com.valvora.ati.fr2.data.model.api.quiz.sync_status.SyncStatusResponse;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.ui.BaseActivity;
import com.valvora.ati.fr2.ui.login.LoginViewModel;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.DialogFactory;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

import javax.inject.Inject;

public class QuizEngineActivity extends BaseActivity implements QuizFragment.QuizCompletionListener, StatusAndTimeoutListener {

    /**
     * Scoped to this activity, so it outlives a recreation and keeps the loaded questions, timers
     * and session detail across it.
     */
    private QuizViewModel viewModel;
    /**
     * Kept so a second two-minute warning is not stacked on the first, and so the warning can be
     * closed on timeout or destroy.
     */
    private AlertDialog userInactivityDialog;
    /**
     * QuizFragment and QuizResultsFragment both use this tag, so findFragmentByTag plus an
     * instanceof check tells which stage is showing.
     */
    static final String FRAGMENT_TAG = "QUIZ_ENGINE_FRAGMENT";

    /**
     * Filled in by inject(this) through QuizEngineActivity_MembersInjector, which assigns the
     * field directly, so it cannot be private.
     */
    @Inject
    ProjectViewModelFactory viewModelFactory;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_engine);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_quiz);
        // Injection has to come before the next line, which reads viewModelFactory.
        FRApp.getApp().getDiComponent().inject(this);
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(QuizViewModel.class);
        // Cleared again in onDestroy so the view model does not keep calling a destroyed activity.
        viewModel.setStatusAndTimeoutListener(this);

        // A view model that still has questions, as after a configuration change, skips the
        // download and only reloads the watermark images.
        if (viewModel.getQuestions() == null || viewModel.getQuestions().size() == 0)
            downloadQuizData();
        else
            viewModel.loadWatermarkImages();
    }

    /**
     * Starts the request and observes its result. A 401 re-authenticates and retries; a 499 or an
     * unknown error offers a retry that calls this method again; a 403 offers only a dismiss.
     */
    private void downloadQuizData() {
        showProgressBar();
        viewModel.getQuizDataFromApi((AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT"));
        // Every retry calls this method again, so without removing the old observers each retry
        // would add another and the result would be handled several times.
        viewModel.getQuizData().removeObservers(this);
        viewModel.getQuizData().observe(this, resource -> {
            // LOADING updates are ignored, so the progress bar stays up until a final state
            // arrives.
            if (resource != null && resource.status != Resource.Status.LOADING) {
                hideProgressBar();
                if (resource.status == Resource.Status.SUCCESS) {
                    QuizApiResponse quizApiResponse = resource.data;
                    handleQuizData(quizApiResponse);
                }
                if (resource.status == Resource.Status.ERROR) {
                    Log.e("Error", String.valueOf(resource.message));
                    if (resource.statusCode != null) {
                        if (resource.statusCode == 401) {
                            handleSessionRefreshAndRetry(viewModelFactory);
                        } else if (resource.statusCode == 499) {
                            showIndefiniteSnackBarMessage(resource.message, getString(R.string.retry), view -> downloadQuizData());
                        } else if (resource.statusCode == 403) {
                            showIndefiniteSnackBarMessage(resource.message, getString(R.string.dismiss), view -> { });
                        } else
                            showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), view -> downloadQuizData());
                    } else
                        showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), view -> downloadQuizData());
                }
            }
        });
    }

    private void handleQuizData(QuizApiResponse quizApiResponse) {
        int currentQuestionNumber = quizApiResponse.getCurrentQuestionNumber();
        // Only the first test section is used; an empty section list throws here.
        TestSection testSection = quizApiResponse.getAssessmentDetails().getTestSections().get(0);
        UserSessionStatusDetail sessionStatusDetail = quizApiResponse.getUserSessionStatusDetail();
        AssessmentDataForAnAttempt assessmentDataForAnAttempt = (AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
        // The view model must hold the data before the fragment is created, and commitNow makes
        // the fragment findable by tag as soon as this returns.
        viewModel.setCurrentQuizData(currentQuestionNumber, quizApiResponse.getTestAttemptDetail(),
                testSection, sessionStatusDetail, assessmentDataForAnAttempt,
                quizApiResponse.getShowRationales(), quizApiResponse.getShowCalc(), quizApiResponse.getIsForwardOnly());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.quiz_engine_container, QuizFragment.newInstance(assessmentDataForAnAttempt), FRAGMENT_TAG);
        fragmentTransaction.commitNow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewModel != null)
            viewModel.setStatusAndTimeoutListener(null);
        // Dismissing a showing dialog here keeps it from outliving the activity's window.
        if (userInactivityDialog != null && userInactivityDialog.isShowing())
            userInactivityDialog.dismiss();
        compositeDisposable.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow goes through onBackPressed, so it gets the same exit confirmation as
            // the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Logs in again with the saved username and password. On success it saves the new session key
     * and first name and retries the quiz download. A SUCCESS without data, or any failure, first
     * shows the session-expired message. For ERROR the status-specific snackbar below then
     * follows; it offers retry for every status except 401 and 403.
     */
    protected void handleSessionRefreshAndRetry(ProjectViewModelFactory projectViewModelFactory) {
        showProgressBar();
        LoginViewModel loginViewModel = ViewModelProviders.of(this, projectViewModelFactory).get(LoginViewModel.class);
        loginViewModel.authenticateUser(SharedPrefsUtils.getSavedUsernamePref(FRApp.getApp()),
                SharedPrefsUtils.getSavedPasswordPref(FRApp.getApp()));
        // As in downloadQuizData, repeated retries must not stack observers on the auth LiveData.
        loginViewModel.getAuthResponse().removeObservers(this);
        loginViewModel.getAuthResponse().observe(this, resource -> {
            if (resource != null && resource.status != Resource.Status.LOADING) {
                hideProgressBar();
                if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
                    SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_SESSION_KEY",
                            ((AuthenticateResponse) resource.data).getAuthenticateResult().getSessionKey());
                    SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_FIRST_NAME_KEY",
                            ((AuthenticateResponse) resource.data).getAuthenticateResult().getFirstName());
                    downloadQuizData();
                } else {
                    showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message));
                }
                if (resource.status == Resource.Status.ERROR) {
                    if (resource.statusCode != null) {
                        if (resource.statusCode == 499) {
                            showIndefiniteSnackBarMessage(resource.message, getString(R.string.retry), view -> handleSessionRefreshAndRetry(projectViewModelFactory));
                        } else if (resource.statusCode == 401 || resource.statusCode == 403) {
                            showIndefiniteSnackBarMessage(resource.message, getString(R.string.dismiss), view -> { });
                        } else {
                            showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message), getString(R.string.retry), view -> handleSessionRefreshAndRetry(projectViewModelFactory));
                        }
                    } else
                        showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message), getString(R.string.retry), view -> handleSessionRefreshAndRetry(projectViewModelFactory));
                }
            }
        });
    }

    /**
     * Both overloads anchor the snackbar to the quiz container and keep it until the user acts;
     * this one only offers dismiss.
     */
    @Override
    protected void showIndefiniteSnackBarMessage(String errorMsg) {
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.quiz_engine_container), errorMsg, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.dismiss), view -> snackbar.dismiss());
        snackbar.show();
    }

    @Override
    protected void showIndefiniteSnackBarMessage(String errorMsg, String actionMsg, View.OnClickListener listener) {
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.quiz_engine_container), errorMsg, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(actionMsg, listener);
        snackbar.show();
    }

    /**
     * Both progress helpers do nothing when the layout has no progressBar view.
     */
    protected void showProgressBar() {
        View progressBar = findViewById(R.id.progressBar);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgressBar() {
        View progressBar = findViewById(R.id.progressBar);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Timers are cancelled first, so no inactivity warning or timeout fires on the results screen.
     * The results fragment takes over FRAGMENT_TAG, which onBackPressed relies on to return the
     * score.
     */
    @Override
    public void onQuizCompleted() {
        cancelAllTimers();
        setTitle(getString(R.string.results));
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.quiz_engine_container, QuizResultsFragment.newInstance((AssessmentDataForAnAttempt) getIntent().getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT")), FRAGMENT_TAG);
        fragmentTransaction.commitNow();
    }

    private void cancelAllTimers() {
        if (viewModel != null)
            viewModel.clearCountdownTimers();
    }

    /**
     * Returns early if the warning is already up; its continue button restarts the inactivity
     * countdown and closes the dialog.
     */
    @Override
    public void twoMinutesToSessionTimeOut() {
        if (userInactivityDialog != null && userInactivityDialog.isShowing()) {
            return;
        }
        showUserInactivityDialog(v -> {
            viewModel.restartInactiveCountdown();
            userInactivityDialog.dismiss();
        });
    }

    /**
     * The dialog's layout brings its own continue button, so the standard positive and negative
     * buttons are hidden.
     */
    private void showUserInactivityDialog(View.OnClickListener listener) {
        userInactivityDialog = DialogFactory.showCancelableDialog(DialogFactory.createCustomDialog(this,
                R.layout.dialog_quiz_inactivity_info, R.id.continue_btn, listener));
        userInactivityDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        userInactivityDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }

    @Override
    public void onSessionTimeOut() {
        if (userInactivityDialog != null && userInactivityDialog.isShowing()) {
            userInactivityDialog.dismiss();
        }
        // The quiz has been stopped, so a quiz in progress is left as its YES in onBackPressed
        // leaves it, without asking; otherwise this goes through onBackPressed.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) instanceof QuizFragment) {
            setResult(AppConstants.QUIZ_TIME_SPENT_RESULT_CODE, new Intent());
            cancelAllTimers();
            callUpdateQuizStatusAPI(true, false);
        } else
            onBackPressed();
    }

    @Override
    public void showOrHideMenuItems() {

    }

    /**
     * Posts status without exiting. isPaused arrives in callUpdateQuizStatusAPI as its isCompleted
     * argument, so true ends with QuizFragment.updatedQuizTime once the calls finish.
     */
    @Override
    public void updateQuizStatus(boolean isPaused) {
        callUpdateQuizStatusAPI(false, isPaused);
    }

    /**
     * With no stage fragment yet, as during the download, back acts normally. From results, the
     * score is set as the result before finishing. During the quiz a confirmation is shown, and NO
     * has no listener, so the quiz stays open. Any other fragment under the tag makes back do
     * nothing.
     */
    @Override
    public void onBackPressed() {
        Fragment quizFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (quizFragment == null) {
            super.onBackPressed();
        } else if (quizFragment instanceof QuizResultsFragment) {
            sendBackCompletedQuizStatistics();
            super.onBackPressed();
        } else if (quizFragment instanceof QuizFragment) {
            DialogFactory.showCancelableDialog(DialogFactory.createTwoButtonDialog(this,
                    R.layout.dialog_end_quiz_confirmation, "YES", "NO",
                    (dialog, which) -> {
                        // Result code for a quiz that was left before completion
                        setResult(AppConstants.QUIZ_TIME_SPENT_RESULT_CODE, new Intent());
                        cancelAllTimers();
                        // isExit true makes the chain below finish the activity once the status
                        // calls end, whether they succeed or fail.
                        callUpdateQuizStatusAPI(true, false);
                    }, null));
        }
    }

    /**
     * Runs a status update, then a sync: success stores the returned session detail and moves on
     * to the sync, while failure skips the sync. Every path hides the progress bar and notifies
     * the quiz fragment when isCompleted. When isExit it calls super.onBackPressed, so this
     * class's confirmation dialog is not shown again.
     */
    private void callUpdateQuizStatusAPI(boolean isExit, boolean isCompleted) {
        showProgressBar();
        Observable<UserSessionStatusDetail> updateQuizStatusObservable = viewModel.updateQuizStatus(isExit);
        // Work runs on the io scheduler with callbacks on the main thread; the disposable is
        // disposed in onDestroy so no callback reaches a destroyed activity.
        compositeDisposable.add(
                updateQuizStatusObservable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            Log.d("QUIZ STATUS SUCCESS", "API success");
                            viewModel.setUserSessionDetail(result);
                            callSyncQuizStatusAPI(isExit, isCompleted);
                        }, error -> {
                            hideProgressBar();
                            Log.e("QUIZ STATUS ERROR", String.valueOf(error.getMessage()));
                            if (isCompleted)
                                notifyQuizCompleteFragment();
                            if (isExit)
                                super.onBackPressed();
                        }));
    }

    /**
     * Ends the same way whether the sync succeeds or fails, so a failed sync still lets an exit or
     * completion go ahead.
     */
    private void callSyncQuizStatusAPI(boolean isExit, boolean isCompleted) {
        Observable<SyncStatusResponse> syncQuizStatusObservable = viewModel.syncQuizStatus();
        compositeDisposable.add(
                syncQuizStatusObservable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            hideProgressBar();
                            Log.d("SYNC STATUS SUCCESS", "API success");
                            if (isCompleted)
                                notifyQuizCompleteFragment();
                            if (isExit)
                                super.onBackPressed();
                        }, error -> {
                            hideProgressBar();
                            Log.e("SYNC STATUS ERROR", String.valueOf(error.getMessage()));
                            if (isCompleted)
                                notifyQuizCompleteFragment();
                            if (isExit)
                                super.onBackPressed();
                        }));
    }

    /**
     * Only a QuizFragment still under the tag is told; once results are showing nothing happens.
     */
    private void notifyQuizCompleteFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof QuizFragment) {
            ((QuizFragment) fragment).updatedQuizTime();
        }
    }

    /**
     * Example: 8 correct of 10 questions gives "80.00 %" and "8 of 10 Correct", stored under the
     * key PostStudyQuizFragment reads as already-computed results. With no questions the float
     * division gives NaN instead of throwing.
     */
    private void sendBackCompletedQuizStatistics() {
        int noOfCorrectAnswers = viewModel.getNoOfCorrectAnswers();
        String percent = String.format(Locale.US, "%.2f",
                (noOfCorrectAnswers * 100.0f) / viewModel.getQuestions().size());
        percent += " %";
        String noOfQuestions = noOfCorrectAnswers + " of " + viewModel.getQuestions().size() + " Correct";
        Intent returnIntent = new Intent();
        returnIntent.putExtra("POST_STUDY_QUIZ_DATA", new PostStudyQuizData(percent, noOfQuestions));
        setResult(AppConstants.QUIZ_COMPLETED_ACTIVITY_RESULT_CODE, returnIntent);
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches until enableUserInteractions clears it.
     */
    void disableUserInteractions() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    void enableUserInteractions() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Any touch or key press restarts the view model's inactivity countdown, which is why the
     * warning only appears after a stretch without input.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (viewModel != null)
            viewModel.restartInactiveCountdown();
    }

    /**
     * This String overload is picked over Activity.setTitle(CharSequence) as the more specific
     * match. It writes the custom action bar's title in black and replaces the question number
     * with the complete label.
     */
    private void setTitle(String mTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            TextView title = actionBar.getCustomView().findViewById(R.id.quiz_title);
            title.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            title.setText(mTitle);
            ((TextView) actionBar.getCustomView().findViewById(R.id.question_number)).setText(getString(R.string.complete));
        }
    }
}
