/*
 * Shows the post-study quiz panel for one focused-review attempt, reading everything from its
 * argument bundle. newInstance stores the attempt and, when present, already-computed results.
 * onViewCreated then shows one of three things: results supplied by the caller, results derived
 * from the attempt's own counts once its status passes 30, or a begin/continue button that opens
 * QuizEngineActivity for a result. quizStarted lets the host mark the attempt in progress, and the
 * no-quiz layout appears when the attempt has no post-study quiz.
 */
package com.valvora.ati.fr2.ui.quiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.PostStudyQuizData;
import com.valvora.ati.fr2.data.model.api.focused_review.PostStudyQuiz;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.ui.BaseFragment;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Locale;
import java.util.Objects;

public class PostStudyQuizFragment extends BaseFragment {

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * A null postStudyQuizData is not stored, so getSerializable later returns null and
     * onViewCreated falls back to the attempt's own counts.
     */
    public static PostStudyQuizFragment newInstance(AssessmentDataForAnAttempt assessmentData,
                                                    PostStudyQuizData postStudyQuizData) {
        PostStudyQuizFragment postQuizFragment = new PostStudyQuizFragment();
        Bundle args = new Bundle();
        args.putSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", assessmentData);
        if (postStudyQuizData != null)
            args.putSerializable("POST_STUDY_QUIZ_DATA", postStudyQuizData);
        postQuizFragment.setArguments(args);
        return postQuizFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FRApp.getApp().getDiComponent().inject(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_post_study_quiz, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AssessmentDataForAnAttempt assessmentData = (AssessmentDataForAnAttempt)
                Objects.requireNonNull(getArguments()).getSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
        if (assessmentData != null && assessmentData.getFocusedReview() != null &&
                assessmentData.getFocusedReview().getPostStudyQuiz() != null) {
            TextView tvQuizTitle = view.findViewById(R.id.quiz_title);
            tvQuizTitle.setText(assessmentData.getFocusedReview().getQuizName());
            PostStudyQuizData quizData = (PostStudyQuizData) getArguments().getSerializable("POST_STUDY_QUIZ_DATA");
            // Results passed in take priority over the attempt's status; this key and type match
            // what QuizEngineActivity returns in its completed-quiz result intent.
            if (quizData != null) {
                formatAndDisplayQuizStatistics(view, quizData.getFormattedPercent(), quizData.getNoOfQuestions());
            } else {
                PostStudyQuiz postStudyQuiz = assessmentData.getFocusedReview().getPostStudyQuiz();
                // A status above 30 (in progress) means the quiz has been finished
                if (postStudyQuiz.getStatusID() > 30) {
                    // Example: 7 correct of 9 gives 700/9 = 77.777…, shown as "77.78 %" and "7 of
                    // 9 Correct". Locale.US keeps a dot as the decimal mark, and a total of 0
                    // makes the float division give NaN rather than throw.
                    String percent = String.format(Locale.US, "%.2f",
                            (postStudyQuiz.getQuizCorrectAnswers() * 100.0f) / postStudyQuiz.getQuizTotalQuestions());
                    percent += " %";
                    String noOfQuestions = postStudyQuiz.getQuizCorrectAnswers() + " of " +
                            postStudyQuiz.getQuizTotalQuestions() + " Correct";
                    formatAndDisplayQuizStatistics(view, percent, noOfQuestions);
                } else {
                    Button btnLaunchQuiz = view.findViewById(R.id.launch_quiz_btn);
                    // Status 0 labels the button begin; any status from 1 up to 30 labels it
                    // continue.
                    if (postStudyQuiz.getStatusID() == 0) {
                        btnLaunchQuiz.setText(getString(R.string.begin_quiz));
                    } else {
                        btnLaunchQuiz.setText(getString(R.string.continue_quiz));
                    }
                    // The lambda rereads the attempt from the arguments at click time, and the
                    // request code lets the host match the result that comes back.
                    btnLaunchQuiz.setOnClickListener(v -> {
                        Intent intent = new Intent(getActivity(), QuizEngineActivity.class);
                        intent.putExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT",
                                Objects.requireNonNull(getArguments()).getSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT"));
                        startActivityForResult(intent, AppConstants.START_QUIZ_ACTIVITY_REQ_CODE);
                    });
                }
            }
        } else {
            // By this point getView returns the view passed in, so the no-quiz message replaces
            // the quiz details in the same layout.
            Objects.requireNonNull(getView()).findViewById(R.id.no_quiz_available).setVisibility(View.VISIBLE);
            Objects.requireNonNull(getView()).findViewById(R.id.quiz_details).setVisibility(View.GONE);
        }
    }

    /**
     * Sets the post-study quiz status to 30, the in-progress value, on the attempt read from the
     * arguments and relabels the button to continue; it does nothing if the view is gone or the
     * attempt has no focused review.
     */
    public void quizStarted() {
        AssessmentDataForAnAttempt dataForAnAttempt = (AssessmentDataForAnAttempt)
                Objects.requireNonNull(getArguments()).getSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
        if (dataForAnAttempt != null && dataForAnAttempt.getFocusedReview() != null && getView() != null) {
            dataForAnAttempt.getFocusedReview().getPostStudyQuiz().setStatusID(30);
            Button btnLaunchQuiz = getView().findViewById(R.id.launch_quiz_btn);
            btnLaunchQuiz.setText(getString(R.string.continue_quiz));
        }
    }

    /**
     * Once results are shown the launch button is hidden, so the quiz can't be started again from
     * this panel.
     */
    private void formatAndDisplayQuizStatistics(View rootView, String percent, String noOfQuestions) {
        rootView.findViewById(R.id.quiz_statistics).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.launch_quiz_btn).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.quiz_percent)).setText(percent);
        ((TextView) rootView.findViewById(R.id.quiz_no_of_questions)).setText(noOfQuestions);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        compositeDisposable.dispose();
    }
}
