/*
 * Shows the result summary of an assessment attempt: a percentage score, time spent, point count
 * and test date, plus focused-review time and post-study quiz results. Once the view exists, the
 * activity-scoped ResultsViewModel is asked for the attempt's result, using the saved session key
 * and the attempt ID from the arguments; its LiveData is then observed. On success, the styling
 * methods build spanned text for each tile. On error, a retry snackbar appears, and a 401 or 403
 * routes the retry through a session refresh. The "no quiz" and "no study materials" flags are
 * kept in the arguments bundle so they are reapplied whenever results render. Report and
 * score-explanation downloads go to the host activity through DownloadResultsListener.
 */
package com.valvora.ati.fr2.ui.results;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.results.ResultSummary;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.ui.BaseSessionRefreshFragment;
import com.valvora.ati.fr2.ui.focus_review.RefreshListener;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.CommonUtils;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

public class ResultsFragment extends BaseSessionRefreshFragment implements RefreshListener {
    /**
     * Keys under which the two flags are stored in this fragment's own arguments bundle, so a
     * later render of the focused-review tiles can read them.
     */
    private static final String INTENT_EXTRA_NO_QUIZ_ASSIGNED = "INTENT_EXTRA_NO_QUIZ_ASSIGNED";
    private static final String INTENT_EXTRA_NO_STUDY_MATERIALS = "INTENT_EXTRA_NO_STUDY_MATERIALS";
    @Inject
    ProjectViewModelFactory viewModelFactory;
    private ResultsViewModel viewModel;
    /**
     * The TextView most recently added by showResultsSection. It is kept so the next call can
     * remove it before adding a replacement; it is null until the first call.
     */
    private TextView resultsSectionView;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ResultsFragment.
     */
    public static ResultsFragment newInstance(AssessmentDataForAnAttempt assessmentDataForTestAttempt) {
        ResultsFragment fragment = new ResultsFragment();
        Bundle args = new Bundle();
        // The key must match the one read in downloadResultsForTestAttempt and
        // styleAndShowFocusedReview. A null attempt makes the getTestAttemptID() call throw when
        // results are requested.
        args.putSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", assessmentDataForTestAttempt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before the ViewModelProviders call, which needs viewModelFactory.
        FRApp.getApp().getDiComponent().inject(this);

        Objects.requireNonNull(getActivity());
        // Activity scope means the fragment shares the result data and the stored explanation ID
        // with anything else using the same activity's model.
        viewModel = ViewModelProviders.of(getActivity(), viewModelFactory).get(ResultsViewModel.class);
    }

    @Override
    public void refresh() {
        // A refresh from the host re-requests the result with updateAssessmentStatus false. The
        // first load and every error retry pass true instead.
        downloadResultsForTestAttempt(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_results, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button download = view.findViewById(R.id.download);
        // Both buttons only forward the tap to the host activity; nothing is downloaded in this
        // fragment.
        download.setOnClickListener(v -> downloadResultPDF());
        ImageView scoreExplanation = view.findViewById(R.id.score_explanation);
        scoreExplanation.setOnClickListener(v -> downloadScoreExplanation());
        //show result
        downloadResultsForTestAttempt(true);
    }

    private void downloadScoreExplanation() {
        Activity activity = getActivity();
        // If the host does not implement DownloadResultsListener, the tap is ignored without any
        // message.
        if (!(activity instanceof DownloadResultsListener)) return;

        DownloadResultsListener listener = (DownloadResultsListener) activity;
        listener.downloadScoreExplanation();
    }

    private void downloadResultPDF() {
        Activity activity = getActivity();
        if (!(activity instanceof DownloadResultsListener)) return;

        DownloadResultsListener listener = (DownloadResultsListener) activity;
        listener.downloadReport();
    }

    /**
     * Each call hides the explanation icon, shows the progress bar, starts the fetch and
     * re-registers the single result observer. Refresh, the retry snackbars and the session
     * refresh all come back through here.
     */
    private void downloadResultsForTestAttempt(boolean updateAssessmentStatus) {
        // The explanation icon stays hidden while loading and reappears only on a successful
        // result.
        showScoreExplanation(false);
        AssessmentDataForAnAttempt assessmentDataForAnAttempt = (AssessmentDataForAnAttempt) Objects.requireNonNull(getArguments()).getSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
        showProgressBar(R.id.results_progress);
        // The session key is read from shared preferences as a string and passed with the attempt
        // ID. The boolean decides whether the assessment status is updated along with the fetch.
        viewModel.getAssessmentResult((String) SharedPrefsUtils.getSavedDataFromPref(FRApp.getApp(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING), assessmentDataForAnAttempt.getTestAttemptID(), updateAssessmentStatus);
        // Existing observers are removed before the new one is added. Otherwise each refresh or
        // retry would add another observer, and one emission would be handled several times,
        // stacking snackbars and re-rendering the tiles.
        viewModel.getResultLiveData().removeObservers(this);
        viewModel.getResultLiveData().observe(this, resultResource -> {
            // Null and LOADING emissions are skipped, so the progress bar stays until a final
            // SUCCESS or ERROR arrives.
            if (resultResource != null && resultResource.status != Resource.Status.LOADING) {
                hideProgressBar(R.id.results_progress);
                if (resultResource.status == Resource.Status.SUCCESS) {
                    showScoreExplanation(true);
                    handleAssessmentResult((ResultSummary) resultResource.data);
                } else if (resultResource.status == Resource.Status.ERROR) {
                    Log.e("Error", String.valueOf(resultResource.message));
                    String msg;
                    // With no HTTP status (for example a failure before any response), a generic
                    // message is shown and retry reloads directly.
                    if (resultResource.statusCode == null) {
                        msg = "Error while loading data!!";
                        showIndefiniteSnackBarMessage(msg, getString(R.string.retry), view -> downloadResultsForTestAttempt(true));
                    } else if (resultResource.statusCode.intValue() == 401 || (resultResource.statusCode.intValue() == 403)) {
                        // Unauthorized or forbidden: refresh the session before retrying
                        msg = resultResource.message;
                        // Unlike the other branches, this retry goes through the base class's
                        // session refresh, with the progress bar ID passed in, rather than calling
                        // downloadResultsForTestAttempt directly.
                        showIndefiniteSnackBarMessage(msg, getString(R.string.retry), view -> handleSessionRefreshAndRetry(viewModelFactory, R.id.results_progress));
                    } else if (resultResource.statusCode.intValue() == 499) {
                        // For 499 the server's own message is shown and retry reloads without
                        // refreshing the session.
                        msg = resultResource.message;
                        showIndefiniteSnackBarMessage(msg, getString(R.string.retry), view -> downloadResultsForTestAttempt(true));
                    } else {
                        // Any other status code gets the generic message and a plain reload.
                        msg = "Error while loading data!!";
                        showIndefiniteSnackBarMessage(msg, getString(R.string.retry), view -> downloadResultsForTestAttempt(true));
                    }
                }
            }
        });
    }

    /**
     * Does nothing when there is no view, so it is harmless if a load starts before the view
     * exists or after it is destroyed.
     */
    private void showScoreExplanation(boolean status) {
        final View view = getView();
        if(view == null)
            return;

        final ImageView scoreExplanation = view.findViewById(R.id.score_explanation);
        if (scoreExplanation != null) {
            if(status)
                scoreExplanation.setVisibility(View.VISIBLE);
            else
                scoreExplanation.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSessionRefreshed() {
        // After the session is refreshed, the result is requested again with
        // updateAssessmentStatus true, matching the first load.
        downloadResultsForTestAttempt(true);
    }

    private void handleAssessmentResult(final ResultSummary resultSummary) {

        // A successful response with no body shows a snackbar and replaces results_content with an
        // empty view. No tiles are drawn in this case.
        if (resultSummary == null) {
            String msg = "Results data not found!!";
            showSnackBarMessage(msg);
            showEmptyView(getView(), R.id.results_content, "No Results.");
            return;
        }

        // The explanation template ID is stored on the shared view model rather than used here.
        viewModel.setReportTemplateExplID(resultSummary.getReportTemplateExplID());
        ((TextView) Objects.requireNonNull(getView()).findViewById(R.id.assessment_name)).setText(resultSummary.getAssessmentName());
        styleAndShowAssessmentResult(resultSummary.getPercentageScore(), resultSummary.getMinutesSpent(),
                resultSummary.getNumberOfQuestions(), resultSummary.getTestDate(), resultSummary.getUseAdjustmentTable());

        // Missing quiz counts default to 0. If both are 0, styleAndShowFocusedReview adds no quiz
        // tile.
        int fQuestions = resultSummary.getQuizCorrectAnswers() == null ? 0 : resultSummary.getQuizCorrectAnswers();
        int tQuestions = resultSummary.getQuizTotalQuestions() == null ? 0 : resultSummary.getQuizTotalQuestions();
        styleAndShowFocusedReview(resultSummary.getFocusedReviewTimeSpent(), fQuestions, tQuestions);
    }

    /**
     * Builds the spanned text for the score, percent sign, time, points and date tiles. Each
     * span's bounds come from fixed header lengths or from searching for characters in the
     * assembled string.
     */
    private void styleAndShowAssessmentResult(double percent, int timeSpent, int questions, String testDate, boolean showAdjustedIndividual) {
        View view = Objects.requireNonNull(getView());
        TextView assessmentTitle = view.findViewById(R.id.assessment_title);
        // The title reflects whether the score came from the adjustment table.
        if(showAdjustedIndividual)
            assessmentTitle.setText(getString(R.string.adjusted_individual_text));
        else
            assessmentTitle.setText(getString(R.string.individual_total_text));

        TextView percentTV = view.findViewById(R.id.percent);
        // Formatting uses one decimal and US locale so the separator is always a dot: 82.456
        // becomes "82.5". The whole string is bold and three times the normal size.
        String percentStr = String.format(Locale.US, "%.1f", percent);
        SpannableString percentSS = new SpannableString(percentStr);
        percentSS.setSpan(new StyleSpan(Typeface.BOLD), 0, percentStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        percentSS.setSpan(new RelativeSizeSpan(3f), 0, percentStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        percentTV.setText(percentSS);

        TextView scoreTV = view.findViewById(R.id.score);
        // In "  %\n", index 2 is the percent sign and index 3 is the newline. The sign is made
        // bold at 1.5x, and the newline gets 1.2x, which sets the height of that line break.
        SpannableString scoreSS = new SpannableString("  %\n");
        scoreSS.setSpan(new StyleSpan(Typeface.BOLD), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreSS.setSpan(new RelativeSizeSpan(1.5f), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreSS.setSpan(new StyleSpan(Typeface.BOLD), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreSS.setSpan(new RelativeSizeSpan(1.2f), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        scoreTV.setText(scoreSS);

        TextView timeSpentTV = view.findViewById(R.id.time_spent);
        String time = CommonUtils.timeSpentInMinsAndSecs(timeSpent);
        String timeStr = "Time Spent\n";
        timeStr += time + "\n";

        // The label depends only on the length of the formatted time: up to five characters gets
        // "Mins: Secs", and anything longer gets "Hours: Mins: Secs".
        if (time.length() > 5)
            timeStr += "Hours: Mins: Secs";
        else
            timeStr += "Mins: Secs";
        SpannableString timeSpentSS = new SpannableString(timeStr);
        // "Time Spent" is 10 characters, so index 10 is its newline. The span runs from there to
        // the last newline, covering just the time value. For example, with "Time
        // Spent\n05:30\nMins: Secs", the span is [10,16).
        timeSpentSS.setSpan(new StyleSpan(Typeface.BOLD), 10, timeStr.lastIndexOf('\n'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeSpentSS.setSpan(new RelativeSizeSpan(1.5f), 10, timeStr.lastIndexOf('\n'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int greyColor = ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.font_color_light_gray);
        // The header has no capital H or M, so the first match is where the unit label starts.
        // From there to the end, the label is greyed.
        timeSpentSS.setSpan(new ForegroundColorSpan(greyColor), timeStr.indexOf((time.length() > 5) ? 'H' : 'M'), timeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeSpentTV.setText(timeSpentSS);

        TextView noOfQuestionsTV = view.findViewById(R.id.no_of_questions);
        String noOfQuestionsStr = "# of Points\n";
        noOfQuestionsStr += questions;
        SpannableString noOfQuestionsTVSS = new SpannableString(noOfQuestionsStr);
        // In "# of Points\n" the newline is at index 11. Everything from it to the end, which is
        // the point count, is bold and 1.5x.
        noOfQuestionsTVSS.setSpan(new StyleSpan(Typeface.BOLD), noOfQuestionsStr.indexOf("\n"), noOfQuestionsStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        noOfQuestionsTVSS.setSpan(new RelativeSizeSpan(1.5f), noOfQuestionsStr.indexOf("\n"), noOfQuestionsStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        noOfQuestionsTV.setText(noOfQuestionsTVSS);

        TextView testDateTV = view.findViewById(R.id.test_date);
        // The date comes back as a three-letter month and a day, a newline, then a four-digit
        // year.
        String date = formatTestDate(testDate);

        String testDateStr = "Test Date\n";
        testDateStr += date;
        SpannableString testDateSS = new SpannableString(testDateStr);
        // This emphasis and the grey span below depend on the "MMM dd\nyyyy" pattern. The six
        // characters after the header newline are the month and day, and the last five characters
        // are the newline and the year.
        testDateSS.setSpan(new StyleSpan(Typeface.BOLD), testDateStr.indexOf('\n') + 1, testDateStr.indexOf('\n') + 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        testDateSS.setSpan(new RelativeSizeSpan(1.5f), testDateStr.indexOf('\n') + 1, testDateStr.indexOf('\n') + 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int greyColor2 = ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.font_color_light_gray);
        testDateSS.setSpan(new ForegroundColorSpan(greyColor2), testDateStr.length() - 5, testDateStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        testDateTV.setText(testDateSS);
    }

    /**
     * Expects text with the epoch milliseconds between the first "(" and the first "-". Anything
     * after the "-" is ignored, and the date is formatted in the device's default time zone. If
     * either marker is missing, or "-" comes before "(", substring throws.
     */
    private String formatTestDate(String message) {

        // Epoch millis sit between "(" and the first "-"
        String startChar = "(";
        String endChar = "-";

        int start = message.indexOf(startChar);
        int end = message.indexOf(endChar);

        String epochTime = message.substring(start + 1, end);

        // Long.parseLong throws NumberFormatException if anything other than an optionally signed
        // run of digits sits between the markers.
        Date date = new Date(Long.parseLong(epochTime));
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("MMM dd\nyyyy", Locale.US);
        return simpleDateFormat.format(date);
    }

    private void styleAndShowFocusedReview(int timeSpent, int correctAnswers, int totalQuestions) {
        View view = Objects.requireNonNull(getView());
        TextView frTimeSpentTV = view.findViewById(R.id.fr_time_spent);
        // A stored "no study materials" flag takes priority over the time value, even when the
        // server reported time spent.
        if (getArguments() != null && getArguments().containsKey(INTENT_EXTRA_NO_STUDY_MATERIALS) && Objects.requireNonNull(getArguments()).getBoolean(INTENT_EXTRA_NO_STUDY_MATERIALS, false)) {
            frTimeSpentTV.setText("No Study Materials");
        } else {
            String time = CommonUtils.timeSpentInMinsAndSecs(timeSpent);
            String timeStr = "Time Spent\n";
            timeStr += time + "\n";

            if (time.length() > 5)
                timeStr += "Hours: Mins: Secs";
            else
                timeStr += "Mins: Secs";
            SpannableString timeSpentSS = new SpannableString(timeStr);
            timeSpentSS.setSpan(new StyleSpan(Typeface.BOLD), 10, timeStr.lastIndexOf('\n'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            timeSpentSS.setSpan(new RelativeSizeSpan(1.5f), 10, timeStr.lastIndexOf('\n'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int greyColor = ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.font_color_light_gray);
            timeSpentSS.setSpan(new ForegroundColorSpan(greyColor), timeStr.indexOf((time.length() > 5) ? 'H' : 'M'), timeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            frTimeSpentTV.setText(timeSpentSS);
        }

        if (getArguments() != null) {
            AssessmentDataForAnAttempt assessmentDataForAnAttempt = (AssessmentDataForAnAttempt) getArguments().getSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
            // When the attempt has no post-study quiz and a "no quiz" flag was recorded, the flag
            // is reapplied and the quiz tile is skipped. The flag is reapplied even if false, in
            // which case nothing is added.
            if (assessmentDataForAnAttempt != null && assessmentDataForAnAttempt.getFocusedReview().getPostStudyQuiz() == null &&
                    getArguments().containsKey(INTENT_EXTRA_NO_QUIZ_ASSIGNED)) {
                showNoQuizAssignedView(getArguments().getBoolean(INTENT_EXTRA_NO_QUIZ_ASSIGNED));
                return;
            }
        }

        // Zero correct answers out of zero questions means there is no quiz data, so no quiz tile
        // is added.
        if (correctAnswers == 0 && totalQuestions == 0) return;


        String correctStr = "Quiz Results\n";
        correctStr += correctAnswers + " / " + totalQuestions + "\n";
        correctStr += "Correct";

        SpannableString quizCorrectAnswersSS = new SpannableString(correctStr);
        // "Quiz Results\n" is 13 characters, so index 13 starts the score line. With 8 of 10, the
        // text is "Quiz Results\n8 / 10\nCorrect", and the span covers [13,19).
        quizCorrectAnswersSS.setSpan(new StyleSpan(Typeface.BOLD), 13, correctStr.lastIndexOf('\n'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        quizCorrectAnswersSS.setSpan(new RelativeSizeSpan(1.5f), 13, correctStr.lastIndexOf('\n'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.font_color_light_gray);
        // The only capital C in the string starts "Correct", which is greyed through to the end.
        quizCorrectAnswersSS.setSpan(new ForegroundColorSpan(color), correctStr.indexOf('C'), correctStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        showResultsSection(view, quizCorrectAnswersSS);
    }

    /**
     * The host can call this before results arrive. The flag is written into the arguments first,
     * so styleAndShowFocusedReview can reapply it on a later render even if there is no view yet.
     */
    public void showNoQuizAssignedView(boolean noQuiz) {
        if (getArguments() != null) {
            Objects.requireNonNull(getArguments()).putBoolean(INTENT_EXTRA_NO_QUIZ_ASSIGNED, noQuiz);
        }

        View view = getView();
        if (view == null) return;

        // A false flag changes nothing on screen; any quiz tile already added stays in place.
        if (noQuiz) {
            showResultsSection(view, "No Quiz Assigned");
        }
    }

    /**
     * Records the "no study materials" flag and updates the time tile immediately if a view
     * exists. Having no study materials also implies no quiz, so the "no quiz" tile is shown too.
     */
    public void showNoStudyMaterialsView() {
        if (getArguments() != null) {
            Objects.requireNonNull(getArguments()).putBoolean(INTENT_EXTRA_NO_STUDY_MATERIALS, true);
        }

        View view = getView();
        if (view == null) return;

        TextView frTV = view.findViewById(R.id.fr_time_spent);
        frTV.setText("No Study Materials");

        // This call also stores the "no quiz" flag, so both flags survive until the next render.
        showNoQuizAssignedView(true);
    }

    /**
     * Each call replaces the TextView added by the previous call with a new one.
     */
    private void showResultsSection(View view, CharSequence charSequence) {
        // The new view gets a generated ID so the ConstraintSet below can refer to it.
        TextView correctAnswersTV = new TextView(view.getContext());
        correctAnswersTV.setId(View.generateViewId());
        View vSeparator = view.findViewById(R.id.vertical_separator_4);
        TextView frTimeSpent = view.findViewById(R.id.fr_time_spent);
        TextView frTitle = view.findViewById(R.id.fr_title);
        if (vSeparator != null)
            vSeparator.setVisibility(View.VISIBLE);

        correctAnswersTV.setGravity(Gravity.CENTER);
        correctAnswersTV.setLineSpacing(0, 1.4f);
        correctAnswersTV.setTextColor(ContextCompat.getColor(view.getContext(), R.color.font_color_blue));
        correctAnswersTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        correctAnswersTV.setText(charSequence);

        ConstraintLayout fRootLayout = view.findViewById(R.id.fr_root_layout);
        // Removing the previous view keeps at most one added section in the layout at any time.
        if (resultsSectionView != null)
            fRootLayout.removeView(resultsSectionView);
        resultsSectionView = correctAnswersTV;
        // The view is inserted at child index 3, which sets its position in drawing and layout
        // order among the existing children.
        fRootLayout.addView(correctAnswersTV, 3);
        ConstraintSet cs = new ConstraintSet();
        // Cloning copies the current constraints of every child, so only the connections set below
        // change.
        cs.clone(fRootLayout);

        // The new section sits to the right of the separator and below the review title, and
        // stretches to the parent's end and bottom.
        cs.connect(correctAnswersTV.getId(), ConstraintSet.START, vSeparator.getId(), ConstraintSet.END, 0);
        cs.connect(correctAnswersTV.getId(), ConstraintSet.END, fRootLayout.getId(), ConstraintSet.END, 0);
        cs.connect(correctAnswersTV.getId(), ConstraintSet.TOP, frTitle.getId(), ConstraintSet.BOTTOM, 0);
        cs.connect(correctAnswersTV.getId(), ConstraintSet.BOTTOM, fRootLayout.getId(), ConstraintSet.BOTTOM, 0);

        // The review time tile is narrowed to the space between the parent's start and the
        // separator, 8dp above the parent's bottom, so the two tiles sit side by side.
        cs.connect(frTimeSpent.getId(), ConstraintSet.START, fRootLayout.getId(), ConstraintSet.START, 0);
        cs.connect(frTimeSpent.getId(), ConstraintSet.END, vSeparator.getId(), ConstraintSet.END, 0);
        cs.connect(frTimeSpent.getId(), ConstraintSet.BOTTOM, fRootLayout.getId(), ConstraintSet.BOTTOM, (int) CommonUtils.convertDpToPixels(view.getContext(), 8));

        // A width of 0 means "match constraints", so each tile fills the horizontal space between
        // its constraints.
        cs.constrainWidth(frTimeSpent.getId(), 0);
        cs.constrainHeight(frTimeSpent.getId(), ViewGroup.LayoutParams.WRAP_CONTENT);

        cs.constrainWidth(correctAnswersTV.getId(), 0);
        cs.constrainHeight(correctAnswersTV.getId(), ViewGroup.LayoutParams.WRAP_CONTENT);

        cs.applyTo(fRootLayout);
    }

    /**
     * Implemented by the host activity to perform the downloads. Without it, both download taps
     * are ignored.
     */
    public interface DownloadResultsListener {
        void downloadReport();

        void downloadScoreExplanation();
    }
}
