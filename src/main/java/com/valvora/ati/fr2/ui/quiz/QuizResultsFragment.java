/*
 * Shows the outcome of a finished quiz and hands a score summary back to the activity that started
 * the quiz. newInstance stores the attempt in the arguments bundle. onCreate injects the view
 * model factory and fetches the activity-scoped QuizViewModel, which holds the questions and the
 * correct-answer count. onViewCreated shows the quiz name from the arguments and the score from
 * the view model. When the button is tapped, the score and percentage are packed into a
 * PostStudyQuizData result and the activity finishes.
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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.PostStudyQuizData;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;

import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

public class QuizResultsFragment extends Fragment {

    @Inject
    ProjectViewModelFactory viewModelFactory;
    private QuizViewModel viewModel;

    public static QuizResultsFragment newInstance(AssessmentDataForAnAttempt assessmentDataForTestAttempt) {
        QuizResultsFragment fragment = new QuizResultsFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onViewCreated.
        args.putSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", assessmentDataForTestAttempt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quiz_results, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run before the ViewModelProviders call below; otherwise
        // viewModelFactory is still null when it is handed to the provider.
        FRApp.getApp().getDiComponent().inject(this);

        Objects.requireNonNull(getActivity());
        // The view model is scoped to the activity rather than the fragment, so it is the same
        // instance that collected the answers during the quiz.
        viewModel = ViewModelProviders.of(getActivity(), viewModelFactory).get(QuizViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AssessmentDataForAnAttempt attempt = (AssessmentDataForAnAttempt) Objects.requireNonNull(getArguments()).getSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
        // The quiz name is set only when both the attempt and its focused review exist; otherwise
        // the layout's default text stays.
        if (attempt != null && attempt.getFocusedReview() != null) {
            ((TextView) view.findViewById(R.id.quiz_name)).setText(attempt.getFocusedReview().getQuizName());
        }
        TextView noOfQuestions = view.findViewById(R.id.quiz_no_of_questions);
        TextView timeTaken = view.findViewById(R.id.quiz_completed_time);

        int noOfCorrectAnswers = viewModel.getNoOfCorrectAnswers();
        // The count is cast to float before the division, so the result is not truncated by
        // integer division: 7 correct of 9 questions gives 77.777…, formatted as "77.78 %". This
        // value is not shown on screen; it is only sent back in the result.
        String percentage = String.format(Locale.US, "%.2f", (float) noOfCorrectAnswers * 100 / viewModel.getQuestions().size()) + " %";
        // For the same numbers this gives "7 of 9 Correct", which is both displayed and returned.
        String score = String.format(Locale.US, "%s of %s Correct", noOfCorrectAnswers, viewModel.getQuestions().size());
        noOfQuestions.setText(score);

        Button backNavigation = view.findViewById(R.id.review_button);
        backNavigation.setOnClickListener(v -> {
            // The cast assumes the host is a QuizEngineActivity. getActivity() is null once the
            // fragment is detached, and the tap is then ignored.
            QuizEngineActivity activity = (QuizEngineActivity) getActivity();
            if (activity != null) {
                Intent intent = new Intent();
                PostStudyQuizData postStudyQuizData = new PostStudyQuizData(percentage, score);
                intent.putExtra("POST_STUDY_QUIZ_DATA", postStudyQuizData);
                // The custom result code lets the caller tell a completed quiz apart from other
                // results before it reads the POST_STUDY_QUIZ_DATA extra.
                activity.setResult(AppConstants.QUIZ_COMPLETED_ACTIVITY_RESULT_CODE, intent);
                activity.finish();
            }
        });
    }

}
