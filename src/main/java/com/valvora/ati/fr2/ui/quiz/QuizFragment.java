package com.valvora.ati.fr2.ui.quiz;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_answer_response.Detail;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_answer_response.QuizAnswerResponse;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.AssessmentQuestion;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.Choice;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.TestAttemptDetail;
import com.valvora.ati.fr2.data.model.api.quiz.request.SubmitAnswerRequest;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.ui.BaseFragment;
import com.valvora.ati.fr2.ui.custom.TintedCheckedTextView;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.CommonUtils;
import com.valvora.ati.fr2.utils.DialogFactory;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import io.reactivex.disposables.CompositeDisposable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

/**
 * Acts as the toggle listener for the flag and pause views, receives timer and watermark callbacks
 * from the view model, and as a touch listener consumes no events.
 */
public class QuizFragment extends BaseFragment implements TintedCheckedTextView.OnToggleChangeListener, QuizTimeListener, WatermarkListener, View.OnTouchListener {

    /**
     * The assessment data travels in the fragment arguments so it survives re-creation;
     * updatedQuizTime reads it back under the same key, so both key strings must stay identical.
     */
    public static QuizFragment newInstance(AssessmentDataForAnAttempt assessmentData) {
        QuizFragment fragment = new QuizFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", assessmentData);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Obtained from the activity, not the fragment, so question position, answered/flagged lists
     * and timers are shared with the host activity and outlive this fragment's view.
     */
    private QuizViewModel viewModel;
    @Inject
    ProjectViewModelFactory viewModelFactory;
    /**
     * Disposed in onDestroy together with the listener detach.
     */
    private CompositeDisposable compositeDisposable =  new CompositeDisposable();
    /**
     * Built lazily on the first pause and reused afterwards; updatePauseTime re-shows or
     * re-creates it when a pause tick arrives while it is hidden, and resumeQuiz and onDestroy
     * dismiss it.
     */
    private AlertDialog pauseTimerDialog;
    /**
     * Null until the asynchronous font request succeeds; every widget builder checks for null, so
     * views built before the font arrives keep the default typeface.
     */
    Typeface openSansTypeface;
    /**
     * Holds the text-input answer; the TextWatcher in loadTextInputAnswerOption sets it only while
     * the field is non-empty, and prepareSubmitAnswerRequest reads it for question types 5 and 10.
     */
    private String inputTypeValue;
    /**
     * Choice IDs of ticked checkboxes, in the order they were ticked; initializeViews clears it
     * before a multi-select question is built, and both request builders serialize it into the
     * answer string.
     */
    private ArrayList<Integer> selectedCheckboxIds = new ArrayList<>();
     /**
      * Rebuilt by handleAnswerData for multi-select responses from fixed 8-character slices of the
      * returned answer string.
      */
     ArrayList<String>  choiceArr;

    /**
     * Wired to the resume button inside the pause dialog; it un-toggles the pause view first so
     * the pause icon matches the running state, then restarts the timers.
     */
    private View.OnClickListener quizResumeListener = view -> {
        if (getView() != null) {
            ((TintedCheckedTextView) getView().findViewById(R.id.quiz_pause)).toggle();
        }
        resumeQuiz();
    };

    /**
     * Points at the text field of the most recently loaded text-input question; the flag click
     * handler enables or disables it, since CommonUtils.setViewAndChildrenEnabled in handleFlagged
     * acts on answer_options, which does not contain this field.
     */
    private EditText editText1;

    /**
     * Injection has to run before the view model lookup because viewModelFactory is the injected
     * field; requireNonNull throws at once if the fragment is not attached to an activity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inject dependencies
        FRApp.getApp().getDiComponent().inject(this);

        // Get model from dependencies
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        viewModel = ViewModelProviders.of(activity, viewModelFactory).get(QuizViewModel.class);

        // Initialize time listeners
        viewModel.setQuizTimeListener(this);

        viewModel.setWatermarkListener(this);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requests Open Sans from a downloadable-font provider; the callback runs on the main
        // looper, so openSansTypeface is written on the UI thread, and a failure leaves it null
        // and the default font in use.
        FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Open Sans",
                R.array.com_google_android_gms_fonts_certs);

        FontsContractCompat.requestFont(view.getContext(), fontRequest, new FontsContractCompat.FontRequestCallback() {
            public void onTypefaceRetrieved(Typeface typeface) {
                openSansTypeface = typeface;
            }

            public void onTypefaceRequestFailed(int reason) {
            }
        }, new Handler(Looper.getMainLooper()));
        // With no current question only the header, navigation and button wiring are set up;
        // otherwise the stored answer is preselected, the stored flag applied, and an already
        // answered question is shown read-only.
        AssessmentQuestion currentQuestion = viewModel.getCurrentQuestion();
        if (currentQuestion == null) {
            initializeViews(true, null, false, false);
        } else {
            initializeViews(true, currentQuestion.getAssessmentAnswer().getAnswer(), currentQuestion.getIsFlaggedForReview(), currentQuestion.getHasBeenAnswered());
        }

        // No quiz time left, so end the quiz
        if(viewModel != null && viewModel.getQuizTimeLeft() == 0){
            // Runs after the views exist so the completion dialog appears over a built screen; a
            // zero quiz time left means the attempt can only be completed, not answered.
            showQuizEndingDialog();
        }
    }

    /**
     * firstTime is true only from onViewCreated, so click listeners are attached once, and
     * reloadQuizData passes false. userAnswer preselects a stored choice, userFlagged disables the
     * answer widgets, and isHighlight marks an answered question that is rendered read-only.
     */
    private void initializeViews(boolean firstTime, SubmitAnswerRequest.Answer userAnswer, boolean userFlagged, boolean isHighlight) {
        View view = getView();
        // Guards callbacks that arrive after the view is destroyed or the fragment is detached,
        // because every step below reads views or the action bar.
        if (view == null || getActivity() == null) {
            return;
        }
        // The action-bar title doubles as the status line: "Flagged" in the secondary color, or an
        // empty white title; highlightAnswerAndShowRationale later overwrites it with "Correct" or
        // "Incorrect".
        if(userFlagged){
            setTitle(ContextCompat.getColor(view.getContext(), R.color.colorSecondary), "Flagged");
        } else {
            setTitle(ContextCompat.getColor(view.getContext(), android.R.color.white), "");
        }
        if (firstTime) {
            handleNextAndPreviousNavigation();
            handleSubmitButton(view);
            handleFlag(view);
            handlePause(view);
            handleCalculator(view);
            getView().findViewById(R.id.quiz_options_expand).setOnClickListener(v -> handleExpandAndCollapse((ImageButton) v));
         }

        // Set question number and related header text
        setPageNumber();

        // Must run after the view model's question number is final, since both buttons are enabled
        // from that number and from the flagged list.
        enableOrDisableNavigation(view);

        // Update the current question

        AssessmentQuestion currentQuestion = viewModel.getCurrentQuestion();

        // The flag state combines the model and the caller, and the flag view is disabled once a
        // question is answered, either locally or by the caller's highlight value, so an answered
        // question cannot be flagged again.
        if (currentQuestion == null) {
            return;
        }

        // Flag checkbox
        updateFlag(currentQuestion.getIsFlaggedForReview() || userFlagged, currentQuestion.getHasBeenAnswered() || isHighlight);

        //Flagged indicator
        showOrHideFlagIndicator(view, currentQuestion.getIsFlaggedForReview() || userFlagged);

        // On the last question the submit button may turn into the finalize button
        if (isLastQuestion()) {
            // Only the last question can turn the button into Finalize. Example: last question
            // already answered gives updateSubmitButton(view, true, true), and because
            // lastQuestion is true the button reads "Finalize" and is enabled; unanswered and
            // unflagged gives (false, false), a disabled "Submit".
            updateSubmitButton(view, currentQuestion.getIsFlaggedForReview() || userFlagged || currentQuestion.getHasBeenAnswered() || isHighlight, currentQuestion.getHasBeenAnswered() || isHighlight || userFlagged);
        } else {
            updateSubmitButton(view, false, false);
        }

        // Question title
        ((TextView) view.findViewById(R.id.question_text)).setText(CommonUtils.decodeBase64String(currentQuestion.getText()));

        // Load answer options based on question type: single choice, text input or multiple select
        if (currentQuestion.getQuestionTypeID() == 2) {
            // Type 2 builds a RadioGroup, types 5 and 10 build an EditText, and type 3 builds
            // checkboxes; no answer widgets are built for any other type ID.
            loadSingleChoiceAnswerOptions(view, currentQuestion, userAnswer, userFlagged, isHighlight);
        } else if (currentQuestion.getQuestionTypeID() == 5 || currentQuestion.getQuestionTypeID() == 10) {

            loadTextInputAnswerOption(view, currentQuestion, userAnswer, userFlagged, isHighlight);

        } else if (currentQuestion.getQuestionTypeID() == 3) {
            // Cleared first because the new checkbox listeners rebuild the selection from nothing;
            // stale IDs would otherwise be serialized with the next submit.
            selectedCheckboxIds.clear();
            loadMultipleSelectAnswerOption(view, currentQuestion, userAnswer, userFlagged, isHighlight);
        }
    }

    /**
     * Reads the checked state of the flag view, which the navigation handlers use to decide
     * whether an unanswered question may be left.
     */
    private boolean isFlagButtonChecked(View view) {
        CheckedTextView flag = view.findViewById(R.id.quiz_flag);
        return flag.isChecked();
    }

    /**
     * A click toggles the view, and onToggled, registered here as the toggle listener, swaps the
     * icon and updates model and widgets through handleFlagged.
     */
    private void handleFlag(View view) {
        TintedCheckedTextView flag = (TintedCheckedTextView) view.findViewById(R.id.quiz_flag);
        flag.setToggleChangeListener(this);
        flag.setOnClickListener(view1 -> {
            ((CheckedTextView) view1).toggle();
            // The text field has to be switched here because it is not a child of answer_options,
            // which is what handleFlagged disables.
            if(editText1 != null){
                if(!flag.isChecked()){
                    editText1.setEnabled(true);
                } else {
                    editText1.setEnabled(false);
                }
            }
        });
    }

    /**
     * When the view model allows a calculator, a click scans installed packages for a name
     * containing "calcul" (case-insensitive) and launches the first match; otherwise the button is
     * hidden but still occupies its space.
     */
    private void handleCalculator(View view) {
        TintedCheckedTextView calculatorView = view.findViewById(R.id.quiz_calculator);

        if (!viewModel.isShowCalculator()) {
            calculatorView.setEnabled(false);
            calculatorView.setVisibility(View.INVISIBLE);
        } else {
            calculatorView.setOnClickListener(view1 -> {
                ArrayList<HashMap<String, Object>> packageNames = new ArrayList<HashMap<String, Object>>();
                PackageManager pm = FRApp.getApp().getPackageManager();
                List<PackageInfo> packs = pm.getInstalledPackages(0);

                for (int i = 0; i < packs.size(); i++) {
                    PackageInfo p = packs.get(i);
                    if (p.packageName.toLowerCase().contains("calcul")) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("appName", p.applicationInfo.loadLabel(pm));
                        map.put("packageName", p.packageName);
                        packageNames.add(map);
                    }
                }
                // Only the first match is used; when it has no launch intent nothing happens, and
                // when no package matches a toast is shown.
                if (packageNames.size() >= 1) {
                    String calculatorPackage = (String) packageNames.get(0).get("packageName");
                    if (calculatorPackage != null) {
                        Intent launchIntent = pm.getLaunchIntentForPackage(calculatorPackage);
                        if (launchIntent != null) {
                            startActivity(launchIntent);
                        }
                    } else {
                        Toast.makeText(getContext(), "Calculator not found!!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), "Calculator not found!!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The pause view is enabled only while pause time remains. A click first asks the view model
     * to start the pause timer, and only when that succeeds are the quiz timer and inactivity
     * countdown stopped and the dialog shown.
     */
    private void handlePause(View view) {
        TintedCheckedTextView pause = (TintedCheckedTextView) view.findViewById(R.id.quiz_pause);
        pause.setEnabled(viewModel.getPauseTimeLeft() > 0);
        pause.setToggleChangeListener(this);
        pause.setOnClickListener(v -> {

            // A false result leaves the quiz running, the pause view untoggled and no dialog
            // shown.
            if (!viewModel.startPauseTimeLeftTimer()) {
                Toast.makeText(view.getContext(), "Cannot be paused. Remaining pause time is 00:00:00s", Toast.LENGTH_LONG).show();
                return;
            }

            // Stopping these two timers keeps quiz time and the inactivity limit from running down
            // while the quiz is paused; resumeQuiz restarts both.
            viewModel.stopQuizTimeLeftTimer();
            viewModel.cancelInactiveCountdown();

            ((CheckedTextView) v).toggle();
            // The dialog is created once and re-shown on later pauses, so the resume listener is
            // attached only once.
            if (pauseTimerDialog == null) {
                createAndShowPauseTimer(view);
            } else {
                pauseTimerDialog.show();
            }
        });
    }

    /**
     * The dialog's own layout supplies the resume button wired to quizResumeListener; the standard
     * positive and negative buttons are hidden so that button is the visible way to resume.
     */
    private void createAndShowPauseTimer(View view) {
        AlertDialog.Builder builder = DialogFactory.createCustomDialog(view.getContext(), R.layout.dialog_quiz_pause_prompt, R.id.quiz_resume_btn, quizResumeListener);
        pauseTimerDialog = DialogFactory.showCancelableDialog(builder);
        pauseTimerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        pauseTimerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }

    /**
     * Reverses a pause: it dismisses the dialog, stops the pause timer, restarts the quiz timer
     * and the inactivity countdown. The resume button calls it, and updatePauseTime calls it once
     * pause time reaches zero.
     */
    private void resumeQuiz() {
        if (pauseTimerDialog != null && pauseTimerDialog.isShowing()) {
            pauseTimerDialog.dismiss();
        }

        if (viewModel != null) {
            viewModel.stopPauseTimeLeftTimer();
            viewModel.startQuizTimeLeftTimer();

            //restart inactive countdown again on resume
            viewModel.restartInactiveCountdown();
        }
    }

    /**
     * Toggles only when the view's checked state differs from userFlag, so calling it again with
     * the same value leaves the view as it is; the flag is disabled once the question is answered.
     */
    private void updateFlag(boolean userFlag, boolean hasBeenAnswered) {
        View view = getView();
        if (view == null) {
            return;
        }
        TintedCheckedTextView flagView = (TintedCheckedTextView) view.findViewById(R.id.quiz_flag);
        if (flagView.isChecked() != userFlag) {
            flagView.toggle();
        }
        flagView.setEnabled(!hasBeenAnswered);
    }

    /**
     * Question numbers are 1-based, so the last question's number equals the question count.
     */
    private boolean isLastQuestion() {
        return viewModel.getCurrentQuestionNumber() == viewModel.getNoOfQuestions();
    }

    /**
     * Previous is disabled on question 1 or on the first flagged question while reviewing flags,
     * and is re-enabled only when currently disabled and the quiz is not forward-only. Next is
     * disabled on the last question or the last flagged one; the accent tint marks disabled and
     * gray marks enabled.
     */
    private void enableOrDisableNavigation(View view) {

        ImageButton previousButton = view.findViewById(R.id.quiz_previous_question);

        if (viewModel.getCurrentQuestionNumber() == 1 || isFirstFlaggedQuestion(viewModel.getCurrentQuestionNumber())) {
            previousButton.setEnabled(false);
            previousButton.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorAccent));
        } else {
            if (!previousButton.isEnabled() && !viewModel.isForwardOnly()) {
                previousButton.setEnabled(true);
                previousButton.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.drawable_tint_gray));
            }
        }

        ImageButton nextButton = view.findViewById(R.id.quiz_next_question);

        if (viewModel.getCurrentQuestionNumber() == viewModel.getNoOfQuestions() || isLastFlaggedQuestion(viewModel.getCurrentQuestionNumber())) {
            nextButton.setEnabled(false);
            nextButton.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorAccent));
        } else {
            if (!nextButton.isEnabled()) {
                nextButton.setEnabled(true);
                nextButton.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.drawable_tint_gray));
            }
        }
    }

    /**
     * Example: reviewing with flagged list [3, 7, 9], question 3 has index 0 and returns true,
     * while question 7 returns false; outside review mode it is false.
     */
    private boolean isFirstFlaggedQuestion(int questionNumber) {
        return viewModel.isReviewingFlaggedQuestions() && viewModel.getFlaggedQuestions().contains(questionNumber) && viewModel.getFlaggedQuestions().indexOf(questionNumber) == 0;
    }

    /**
     * Example: with flagged list [3, 7, 9], question 9 has index 2, which equals size minus 1, so
     * it returns true.
     */
    private boolean isLastFlaggedQuestion(int questionNumber) {
        return viewModel.isReviewingFlaggedQuestions() && viewModel.getFlaggedQuestions().contains(questionNumber) && viewModel.getFlaggedQuestions().indexOf(questionNumber) == viewModel.getFlaggedQuestions().size() - 1;
    }

    /**
     * Writes text like "4 of 20" into the action bar's custom view; the host must be an
     * AppCompatActivity whose action bar custom view holds question_number, or the cast or lookup
     * fails.
     */
    private void setPageNumber() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            String questionNumberText = viewModel.getCurrentQuestionNumber() + " of " + viewModel.getNoOfQuestions();
            TextView questionNumberView = actionBar.getCustomView().findViewById(R.id.question_number);
            questionNumberView.setText(questionNumberText);
        }
    }

    /**
     * Writes to quiz_title in the same custom action-bar view, so the same host requirements as
     * setPageNumber apply.
     */
    private void setTitle(int color, String title){
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            TextView titleView = actionBar.getCustomView().findViewById(R.id.quiz_title);
            titleView.setTextColor(color);
            titleView.setText(title);
        }
    }

    /**
     * The button starts disabled, and the answer widgets enable it through updateSubmitButton. Its
     * current text picks the action: "Finalize" starts completion, and any other text submits the
     * current answer.
     */
    private void handleSubmitButton(View view) {
        Button submit = (Button) view.findViewById(R.id.quiz_submit_button);
        submit.setEnabled(false);
        submit.setOnClickListener(v -> {

            if (((Button) v).getText().equals("Finalize")) {

                // Check for flagged questions
                if (viewModel.getFlaggedQuestions() != null && viewModel.getFlaggedQuestions().size() > 0 && !viewModel.isEndQuizWithFlaggedQuestions()) {
                    notifyUserAboutFlaggedQuestions();
                } else {
                    // Ending with flagged questions allowed skips the answered check entirely.
                    if (viewModel.isAnswered(viewModel.getCurrentQuestionNumber()) != null || viewModel.getCurrentQuestion().getAssessmentAnswer().getAnswerString() != null || viewModel.isEndQuizWithFlaggedQuestions()) {
                        DialogInterface.OnClickListener yesListener = (dialog, which) -> {
                            callMarkQuizCompleteAPI();
                        };
                        AlertDialog.Builder finalizeBuilder = DialogFactory.createTwoButtonDialog(getActivity(), R.layout.dialog_end_quiz_confirmation, "YES", "NO", yesListener, null);
                        DialogFactory.showCancelableDialog(finalizeBuilder);
                    } else {
                        Toast.makeText(getContext(), "Please answer/flag the current question.", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // The request is captured by the retry snackbars in callAnswerAPI, so a retry
                // re-sends the same answer.
                SubmitAnswerRequest request = prepareSubmitAnswerRequest(view);
                callAnswerAPI(request);
            }
        });
    }
    
     /**
      * Completion is delegated to the host activity; the cast means this fragment must be hosted
      * by QuizEngineActivity, or a ClassCastException is thrown.
      */
     public void callMarkQuizCompleteAPI() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        QuizEngineActivity quizActivity = (QuizEngineActivity) activity;
        quizActivity.updateQuizStatus(true);

    }
    
    /**
     * Reads the assessment data stored by newInstance, shows a non-cancelable progress dialog with
     * its buttons hidden, asks the view model to mark the attempt complete, and then waits for the
     * result in handleMarkQuizAsCompleteResponse.
     */
    public void updatedQuizTime() {

        //get the AssessmentDataForAnAttempt passed to this fragment
        AssessmentDataForAnAttempt assessmentDataForATestAttempt = (AssessmentDataForAnAttempt) getArguments().getSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
      
        //Show loading dialog indicating quiz data uploading and mark quiz as complete
        AlertDialog.Builder builder = DialogFactory.createTwoButtonDialog(getActivity(), R.layout.dialog_quiz_complete_indication, null, null, null, null);
        AlertDialog dialog = DialogFactory.showNonCancelableDialog(builder);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);

        //Next we mark quiz as complete.
        viewModel.markQuizAsComplete(assessmentDataForATestAttempt);
        handleMarkQuizAsCompleteResponse(dialog);
    }
 
    /**
     * The observer is tied to the fragment's lifecycle. Null and LOADING states return early so
     * the progress dialog stays up, and any final state dismisses it before success or error
     * handling.
     */
    private void handleMarkQuizAsCompleteResponse(AlertDialog dialog) {

        viewModel.getQuizComplete().observe(QuizFragment.this, response -> {

            if (response == null || response.status == Resource.Status.LOADING) {
                return;
            }

           dialog.dismiss();

            //success response
            if (response.status == Resource.Status.SUCCESS) {

                // data is a boxed Boolean, so the null check comes first; only true notifies the
                // host, and false or null shows a try-again message.
                if (response.data != null && response.data) {
                    Activity activity = getActivity();
                    // The instanceof check means a host that does not implement
                    // QuizCompletionListener receives no completion callback.
                    if (activity instanceof QuizCompletionListener) {
                        ((QuizCompletionListener) activity).onQuizCompleted();
                    }

                } else {
                    showSnackBarMessage("Error while completing the quiz. Please try again.");
                }
            }

            // Error response
            if (response.status == Resource.Status.ERROR) {
                Log.e("Error", String.valueOf(response.message));

                if (response.statusCode != null) {
                    // 401 and 403 show the server message with a dismiss-only action and no retry.
                    if (response.statusCode == 401 || response.statusCode == 403) {
                        showIndefiniteSnackBarMessage(response.message, getString(R.string.dismiss), (View view) -> {
                        });
                    } else if (response.statusCode == 499) {
                        // 499 shows the server message with retry, other codes and responses with
                        // no code show a generic message with retry, and every retry goes back
                        // through callMarkQuizCompleteAPI to the activity.
                        showIndefiniteSnackBarMessage(response.message, getString(R.string.retry), (View view) -> {
                            callMarkQuizCompleteAPI();
                        });
                    } else {
                        showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), (View view) -> {
                            callMarkQuizCompleteAPI();
                        });
                    }

                } else {
                    showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), (View view) -> {
                        callMarkQuizCompleteAPI();
                    });
                }
            }
        });

    }

    /**
     * REVIEW enters flagged-review mode and jumps to the first flagged number. DISMISS sets the
     * end-with-flagged flag so the next Finalize skips this prompt; handleFlagged resets that flag
     * on any flag toggle, which brings the prompt back.
     */
    private void notifyUserAboutFlaggedQuestions() {
        Activity activity = getActivity();
        if (activity == null) {
            Log.e("NULL", "Activity instance is null");
            return;
        }

        DialogInterface.OnClickListener reviewListener = (dialog, which) -> {
            viewModel.setReviewingFlaggedQuestions(true);

            // Load the first question in the list
            reloadQuizData(viewModel.getFlaggedQuestions().get(0));
        };

        DialogInterface.OnClickListener dismissListener = (dialog, which) -> {
            // Mark end quiz with flagged questions
            viewModel.setEndQuizWithFlaggedQuestions(true);
        };

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.CustomDialogTheme);

        View flaggedQuestionPrompt = activity.getLayoutInflater().inflate(R.layout.dialog_flagged_questions_prompt, null, false);
        // Example: three flagged questions give "3 question(s) flagged." in the dialog body.
        String message = viewModel.getFlaggedQuestions().size() + " question(s) flagged.";

        TextView infoText = flaggedQuestionPrompt.findViewById(R.id.dialog_flagged_items);
        infoText.setText(message);

        alertDialogBuilder.setView(flaggedQuestionPrompt);
        alertDialogBuilder.setPositiveButton("REVIEW", reviewListener).setNegativeButton("DISMISS", dismissListener);

        DialogFactory.showCancelableDialog(alertDialogBuilder);
    }



    /**
     * Shows the progress bar, which also locks the activity, starts the request and observes the
     * answer LiveData. LOADING and null are ignored, every final state hides the progress bar, and
     * success hands the data to handleAnswerData.
     */
    private void callAnswerAPI(SubmitAnswerRequest request) {
        showProgressBar(R.id.quiz_progress);
        // Send request
        viewModel.getAnswerFromApi(request);
        viewModel.getAnswerData().observe(QuizFragment.this, response -> {

            if (response == null || response.status == Resource.Status.LOADING) {
                return;
            }

            // Remove progress bar
            hideProgressBar(R.id.quiz_progress);

            // Success response
            if (response.status == Resource.Status.SUCCESS) {
                handleAnswerData(response.data);
            }

            // Error response
            if (response.status == Resource.Status.ERROR) {
                Log.e("Error", String.valueOf(response.message));

                if (response.statusCode != null) {
                    // Same status-code handling as completion: 401 and 403 give a dismiss-only
                    // snackbar, and every other case offers a retry that re-sends the same
                    // request.
                    if (response.statusCode == 401 || response.statusCode == 403) {
                        showIndefiniteSnackBarMessage(response.message, getString(R.string.dismiss), (View view) -> {
                        });
                    } else if (response.statusCode == 499) {
                        showIndefiniteSnackBarMessage(response.message, getString(R.string.retry), (View view) -> {
                            callAnswerAPI(request);
                        });
                    } else {
                        showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), (View view) -> {
                            callAnswerAPI(request);
                        });
                    }

                } else {
                    showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), (View view) -> {
                        callAnswerAPI(request);
                    });
                }

            }
        });
    }

    /**
     * Besides the base progress bar, it blocks touches on the whole activity so no other button
     * can be pressed while a request is running; hideProgressBar lifts the block.
     */
    @Override
    protected void showProgressBar(int progressBarId) {
        super.showProgressBar(progressBarId);
        Activity activity = getActivity();
        if (activity != null) {
            ((QuizEngineActivity) activity).disableUserInteractions();
        }
    }

    /**
     * Pairs with showProgressBar; it must run for every final response, or the activity stays
     * locked.
     */
    @Override
    protected void hideProgressBar(int progressBarId) {
        super.hideProgressBar(progressBarId);

        Activity activity = getActivity();
        if (activity != null) {
            ((QuizEngineActivity) activity).enableUserInteractions();
        }
    }

    /**
     * Builds the request for the question on screen from the widget state rather than from the
     * model, so it has to run before any navigation rebuilds the answer area.
     */
    private SubmitAnswerRequest prepareSubmitAnswerRequest(View view) {

        AssessmentQuestion question = viewModel.getCurrentQuestion();

        TestAttemptDetail testAttemptdetail = viewModel.getTestAttemptDetail();

        // The quiz session key is read from shared preferences on each request and sent along with
        // it.
        String quizSessionKey = (String) SharedPrefsUtils.getSavedDataFromPref(getContext(),
                "FR_2.0_QUIZ_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);


        SubmitAnswerRequest.Answer answer = null;

        int testAttemptID = testAttemptdetail.getTestAttemptID();

        if (question.getQuestionTypeID() == 2) {
            // Get the selected answer
            int index = getSelectedRadioButtonIndex(view);
            // The radio index is used directly as an index into the choices list; this matches
            // because loadSingleChoiceAnswerOptions sorts the choices by ID and adds the buttons
            // in that same order.
            Choice choice = question.getChoices().get(index);
            answer = new SubmitAnswerRequest.Answer(String.valueOf(choice.getChoiceID()), question.getQuestionTypeID());
        } else if (question.getQuestionTypeID() == 5 || question.getQuestionTypeID() == 10) {
            // For text input the answer stays null unless some text has been typed.
            if (inputTypeValue != null && inputTypeValue.length() > 0) {
                answer = new SubmitAnswerRequest.Answer(String.valueOf(inputTypeValue),question.getQuestionTypeID());
            }

        } else if (question.getQuestionTypeID() == 3) {
            // Example: selected IDs [12, 15] produce [{"ChoiceID" : 12},{"ChoiceID" : 15}]; the
            // closing bracket is written only with the last ID, so an empty list yields just "[".
            String checkBoxString = "[";
            for (int i = 1; i <= selectedCheckboxIds.size(); i++) {
                checkBoxString += "{\"ChoiceID\" : " + String.valueOf(selectedCheckboxIds.get(i - 1));
                if (i == selectedCheckboxIds.size()) {
                    checkBoxString += "}]";
                } else {
                    checkBoxString += "},";
                }
            }
            answer = new SubmitAnswerRequest.Answer(checkBoxString, question.getQuestionTypeID());

        }

        // The fourth argument is false here and true in callFlaggedAPIIfRequired. The request also
        // carries the current flag state, pause and quiz time left, question number, section ID,
        // session key and user session detail ID.
        return new SubmitAnswerRequest(answer, 8, testAttemptID,
                false, viewModel.isFlagged(question.getQuestionNumber()), false, false,
                viewModel.getPauseTimeLeft(), question.getQuestionNumber(), viewModel.getTestSection().getID(), quizSessionKey, viewModel.getQuizTimeLeft(),viewModel.getUserSessionDetail().getUserSessionDetailID());
    }
   
   
    /**
     * Decides from the server's summary whether the question counts as answered or flagged,
     * records that in the view model, and then either re-renders read-only with rationales or
     * auto-advances.
     */
    private void handleAnswerData(QuizAnswerResponse data) {
        View view = getView();
        if (data == null || data.getSummary() == null || view == null) {
            Log.e("NULL!!", "Data from API is null");
            return;
        }

        // Update flag checkbox

        if (viewModel.getCurrentQuestion().getQuestionTypeID() == 3) {
            choiceArr = new ArrayList<>();

            // The answer string is split on the word ChoiceID; each part after a marker
            // contributes characters 4 to 11, so each such part must be at least 12 characters
            // long or substring throws.
            String[] parts = data.getSummary().getAnswerString().split("ChoiceID");
            for (int i = 1; i < parts.length; i++) {
                String part2 = parts[i].substring(4, 12);
                choiceArr.add(part2);
            }
            // The answer counts as answered only when the text before the first marker contains
            // "[{" and the last part contains "}]}"; anything else is recorded as flagged and
            // rendering stops here.
            if(parts[0].contains("[{") && parts[parts.length-1].contains("}]}")){
                updateFlag(false,true);
                viewModel.addAnswered(data);
                viewModel.removeFlagged(data.getSummary().getQuestionNumber());
            } else {
                // Flagged question
                viewModel.addFlagged(data);
                return;
            }
        } else {
            // For radio and text questions a null answer in the summary means the server recorded
            // a flag, not an answer; the method returns so the current widgets stay as they are.
            if (data.getSummary().getAnswer() == null) {
                // Flagged question
                viewModel.addFlagged(data);
                return;
            } else {

                updateFlag(false, true);
                // Answered question
                viewModel.addAnswered(data);
                viewModel.removeFlagged(data.getSummary().getQuestionNumber());
            }
        }

        // Example: answering question 20 of 20 passes lastQuestion true, so the button becomes an
        // enabled "Finalize"; on earlier questions it becomes a disabled "Submit" unless the
        // review rules in updateSubmitButton say otherwise.
        updateSubmitButton(view, false, data.getSummary().getQuestionNumber() == viewModel.getNoOfQuestions());

        // Highlight the answers and show the rationale of each choice.

        //Sort the details based of choiceID sequence
        List<Detail> details = data.getDetails();
        // Details are sorted by choice ID so their order matches the ID-sorted choices used when
        // the question was first built; null entries compare as equal.
        if (details != null) {
            Collections.sort(details, (detail1, detail2) -> {
                if (detail1 == null || detail2 == null) {
                    return 0;
                }
                return detail1.getChoiceID().compareTo(detail2.getChoiceID());
            });
        }

        // Without rationales there is nothing more to show, so Next is clicked programmatically
        // when it is enabled, moving the user on by itself.
        if (viewModel.isShowRationales()) {
            highlightAnswerAndShowRationale(view, data.getSummary().getAnswer(), details,data.getSummary().getScoredCorrect(), data.getSummary().getAnswerString());
        } else {
            ImageButton nextBtn = view.findViewById(R.id.quiz_next_question);

            if (nextBtn.isEnabled()) {
                nextBtn.callOnClick();
            }
        }
    }
 
   /**
    * The button is enabled when response is true. The text stays "Submit" when this is not the
    * last question and the user is not reviewing flags, or the current question is unflagged while
    * flags remain, or response is true; otherwise it becomes "Finalize" and is always enabled.
    */
   private void updateSubmitButton(View view, boolean response, boolean lastQuestion) {
        Button submit = (Button) view.findViewById(R.id.quiz_submit_button);
        if (submit == null) {
            return;
        }
        submit.setEnabled(response);

       // Example: reviewing flags on a flagged, non-last question with response false makes all
       // three options false, so the button becomes an enabled "Finalize".
       if (!lastQuestion && (!viewModel.isReviewingFlaggedQuestions() || (!viewModel.isFlagged(viewModel.getCurrentQuestionNumber()) && viewModel.getFlaggedQuestions().size() != 0) || response)){
            submit.setText("Submit");
        } else {
            submit.setText("Finalize");
            submit.setEnabled(true);
        }
    }

    /**
     * Joins the decoded choice text, a newline and the bold rationale. Callers cut the result at
     * the raw text length to keep only the rationale part; for text "Paris" they take from index
     * 5, leaving the newline and the rationale.
     */
    private SpannedString getTextAndRationale(String text, String rationale) {
        rationale = "<b>" + rationale + "</b>";
        SpannedString choiceText = (SpannedString) TextUtils.concat(CommonUtils.decodeHtmlString(text), "\n", CommonUtils.decodeHtmlString(rationale));
        return choiceText;
    }

    /**
     * Rebuilds answer_options as a read-only result view. The answer falls back from the argument
     * to the question's stored answer and then to an empty answer, so the comparisons below never
     * see a null Answer object.
     */
    private void highlightAnswerAndShowRationale(View view, SubmitAnswerRequest.Answer answer, List<Detail> details, boolean scoredCorrect, String answerString) {
        Context context = view.getContext();
        if (answer == null) {
            AssessmentQuestion shownQuestion = viewModel.getCurrentQuestion();
            answer = shownQuestion.getAssessmentAnswer().getAnswer();
            if (answer == null) {
                answer = new SubmitAnswerRequest.Answer("", shownQuestion.getQuestionTypeID());
            }
        }

        // scoredCorrect alone sets the header; per-choice colors below come from each detail.
        if (scoredCorrect) {
            setTitle(ContextCompat.getColor(context, R.color.font_color_blue), "Correct");
        } else {
            setTitle(ContextCompat.getColor(context, R.color.colorSecondary), "Incorrect");
        }

        // All previous answer widgets are removed, so this view fully replaces whatever the
        // loaders built.
        LinearLayout answerOptionParent = (LinearLayout) view.findViewById(R.id.answer_options);
        answerOptionParent.removeAllViews();

        // For text input two TextViews are inserted at index 0, so choiceText ends up above label;
        // the text-field container is hidden and answer_options shown instead.
        if (viewModel.getCurrentQuestion().getQuestionTypeID() == 5|| viewModel.getCurrentQuestion().getQuestionTypeID() == 10) {
            TextView label = new TextView(context);
            TextView choiceText = new TextView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            ((LinearLayout) view.findViewById(R.id.answer_options)).addView(label, 0, params);
            ((LinearLayout) view.findViewById(R.id.answer_options)).addView(choiceText, 0, params);

            answerOptionParent.setVisibility(View.VISIBLE);
            LinearLayout answerOptionLable = (LinearLayout) view.findViewById(R.id.lable_text);
            answerOptionLable.removeAllViews();
            answerOptionLable.setVisibility(View.GONE);

            if (openSansTypeface != null) {
                label.setTypeface(openSansTypeface);
            }
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            choiceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            choiceText.setPadding(0, 35, 0, 0);
            label.setPadding(0, 15, 0, 25);

            for (int i = 0; i < details.size(); i++){
                Detail detail = details.get(i);
                String userAnswer = String.valueOf(answer.getAnswer());
                // A detail whose text matches the user's answer, ignoring case, colors the answer
                // blue; otherwise it uses the secondary color, and in both cases the unit is
                // appended when the question has one.
                if (userAnswer.equalsIgnoreCase(detail.getText())) {
                    if (viewModel.getCurrentQuestion().getUnit() != null) {
                        choiceText.setText((answer.getAnswer() + " " + viewModel.getCurrentQuestion().getUnit()));
                    } else {
                        choiceText.setText((answer.getAnswer()));
                    }
                    choiceText.setTextColor(ContextCompat.getColor(context, R.color.font_color_blue));
                    if (detail.getRationale() != null) {
                        SpannedString choicesText = getTextAndRationale(detail.getText(), detail.getRationale());
                        label.setText(choicesText.subSequence(detail.getText().length(), choicesText.length()));
                    }
                    if (label.getPaddingLeft() == 0) {
                        label.setPadding((int) CommonUtils.convertDpToPixels(context, 8), 0, 0, 0);
                    }
                    if (choiceText.getPaddingLeft() == 0) {
                        choiceText.setPadding((int) CommonUtils.convertDpToPixels(context, 8), (int) CommonUtils.convertDpToPixels(context, 10), 0, 0);
                    }
                } else {
                    if (viewModel.getCurrentQuestion().getUnit() != null) {
                        choiceText.setText(((answer.getAnswer() + " " + viewModel.getCurrentQuestion().getUnit())));
                    } else {
                        choiceText.setText(((answer.getAnswer())));
                    }
                    choiceText.setTextColor(ContextCompat.getColor(context, R.color.colorSecondary));
                    if (detail.getRationale() != null) {
                        SpannedString choicesText = getTextAndRationale(detail.getText(), detail.getRationale());
                        label.setText(choicesText.subSequence(detail.getText().length(), choicesText.length()));
                    }

                    if (label.getPaddingLeft() == 0) {
                        label.setPadding((int) CommonUtils.convertDpToPixels(context, 8), 0, 0, 0);
                    }
                    if (choiceText.getPaddingLeft() == 0) {
                        choiceText.setPadding((int) CommonUtils.convertDpToPixels(context, 8), (int) CommonUtils.convertDpToPixels(context, 10), 0, 0);
                    }
                }
            }
        }
        else if (viewModel.getCurrentQuestion().getQuestionTypeID() == 3) {

            // The details arrive in ascending choice-ID order and are reversed here; each checkbox
            // goes in at its loop index, so they appear in descending ID order.
            Collections.reverse(details);
            for (int i = 0; i < details.size(); i++) {
                Detail detail = details.get(i);
                CheckBox choiceCheckBox = new CheckBox(context);
                choiceCheckBox.setId(View.generateViewId());

                if (openSansTypeface != null) {
                    choiceCheckBox.setTypeface(openSansTypeface);
                }
                choiceCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                // A box is ticked when the choice ID's digits occur anywhere in the answer string;
                // with a null answer string no box is ticked.
                if (answerString != null) {
                    if (answerString.contains(String.valueOf(detail.getChoiceID()))) {
                        choiceCheckBox.setChecked(true);
                    } else {
                        choiceCheckBox.setChecked(false);
                    }
                }
                choiceCheckBox.setText(detail.getText());


                if (choiceCheckBox.getPaddingLeft() == 0) {
                    choiceCheckBox.setPadding((int) CommonUtils.convertDpToPixels(context, 8), 0, 0, 0);
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (i == details.size() - 1) {
                    params.setMargins(0, (int) CommonUtils.convertDpToPixels(context, 16), 0, (int) CommonUtils.convertDpToPixels(context, 5));
                } else
                    params.setMargins(0, (int) CommonUtils.convertDpToPixels(context, 16), 0, 0);

                choiceCheckBox.setClickable(false);
                // The boxes are not clickable, so this view cannot change the recorded answer.
                answerOptionParent.addView(choiceCheckBox, details.indexOf(detail), params);

                // Only the last detail's rationale is shown, as one TextView placed after all the
                // checkboxes at index details.size().
                if (i == details.size() - 1) {
                    TextView choiceTextView = new TextView(context);
                    if (openSansTypeface != null) {
                        choiceTextView.setTypeface(openSansTypeface);
                    }
                    choiceTextView.setTypeface(openSansTypeface);
                    choiceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    if (detail.getRationale() != null) {
                        SpannedString choicesText = getTextAndRationale(detail.getText(), detail.getRationale());
                        choiceTextView.setText(choicesText.subSequence(detail.getText().length(), choicesText.length()));
                    } else {
                        // When the last detail has no rationale the loop ends without adding the
                        // rationale view.
                        continue;
                    }

                    if (choiceTextView.getPaddingLeft() == 0) {
                        choiceTextView.setPadding((int) CommonUtils.convertDpToPixels(context, 8), 0, 0, 16);
                    }

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(0, (int) CommonUtils.convertDpToPixels(context, 16), 0, 0);

                    answerOptionParent.addView(choiceTextView, details.size(), params1);
                }
            }
        }
      else {

         
            // Single-choice results are plain RadioButtons added straight to answer_options with
            // no RadioGroup, so getSelectedRadioButtonIndex returns -1 afterwards.
            for (int i = 0; i < details.size(); i++){

                Detail detail = (Detail) details.get(i);
                RadioButton choice = new RadioButton(context);
                choice.setId(View.generateViewId());

                if (openSansTypeface != null) {
                    choice.setTypeface(openSansTypeface);
                }
                choice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);


                // The user's choice gets the incorrect background only when the attempt scored
                // wrong; the correct choice's background is set after it, so a correct pick always
                // ends up green.
                if (answer.getAnswer().equals(String.valueOf(detail.getChoiceID()))) {
                    if (!scoredCorrect) {
                        choice.setBackgroundColor(ContextCompat.getColor(context, R.color.incorrect_answer_background));
                    }
                }

                if (detail.getIsCorrect()) {
                    choice.setBackgroundColor(ContextCompat.getColor(context, R.color.correct_answer_background));
                }

                // Example: the user picked choice 42, the correct one is 43 and scoredCorrect is
                // false, so 42 is checked with a red background and, on API 21 or later, a
                // secondary-colored button tint, while 43 is green.
                if (answer.getAnswer().equals(String.valueOf(detail.getChoiceID()))) {
                    choice.setChecked(true);
                    if (!scoredCorrect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ColorStateList colorStateList = new ColorStateList(
                                new int[][]{
                                        new int[]{-android.R.attr.state_enabled}, //disabled
                                        new int[]{android.R.attr.state_enabled} //enabled
                                },
                                new int[]{
                                        ContextCompat.getColor(context, R.color.colorSecondary),
                                        ContextCompat.getColor(context, R.color.colorSecondary)
                                }
                        );
                        choice.setButtonTintList(colorStateList);
                        choice.invalidate();
                    }
                }
                // Each button shows the choice text followed by its bold rationale, not just the
                // text.
                choice.setText(getTextAndRationale(detail.getText(), detail.getRationale()));
                  if (choice.getPaddingLeft() == 0)
                    choice.setPadding((int) CommonUtils.convertDpToPixels(context, 8), 0, 0, 0);
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

                if (i == details.size() - 1) {
                    params.setMargins(0, (int) CommonUtils.convertDpToPixels(context, 16), 0, (int) CommonUtils.convertDpToPixels(context, 16));
                }
                else {
                    params.setMargins(0, (int) CommonUtils.convertDpToPixels(context, 16), 0, 0);
                }

                // Not clickable, so the result view cannot change the recorded answer.
                choice.setClickable(false);
                answerOptionParent.addView(choice, details.indexOf(detail), params);

            }

        }

    }

    /**
     * Returns the checked button's position among the group's children, or -1 when the group is
     * missing or nothing is checked; the position matches the choices list because the buttons are
     * added in sorted choice order.
     */
    private int getSelectedRadioButtonIndex(View view) {
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.answer_radio_group);

        if (radioGroup == null) {
            return - 1;
        }
        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();

        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            if (radioGroup.getChildAt(i).getId() == checkedRadioButtonId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds one checkbox per choice. Each listener adds or removes its choice ID in
     * selectedCheckboxIds, and the submit button stays enabled while at least one box is ticked.
     */
    private void loadMultipleSelectAnswerOption(View baseView, AssessmentQuestion question, SubmitAnswerRequest.Answer answer, boolean userFlag, boolean isHighlight) {
        Context context = baseView.getContext();

        LinearLayout answerOptionParent = (LinearLayout) baseView.findViewById(R.id.answer_options);
        answerOptionParent.removeAllViews();
        answerOptionParent.setVisibility(View.VISIBLE);

        LinearLayout answerOptionLable = (LinearLayout) baseView.findViewById(R.id.lable_text);
        answerOptionLable.removeAllViews();
        answerOptionLable.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final String[] choiceText = new String[question.getChoices().size()];

        for (int i = 0; i < question.getChoices().size(); i++) {
            choiceText[i] = String.valueOf(CommonUtils.decodeBase64String(question.getChoices().get(i).getText()));
        }

        // Iterates from the last choice and inserts each box at index 0, so the final order equals
        // the list order. Example with three choices: c3, then [c2, c3], then [c1, c2, c3].
        for (int i = question.getChoices().size(); i > 0; i--) {
            final int finalI = i - 1;
            CheckBox choiceCheckBox = new CheckBox(context);
            choiceCheckBox.setText(choiceText[finalI]);
            choiceCheckBox.setTextSize(18);
            choiceCheckBox.setPadding(0, 0, 0, (int) CommonUtils.convertDpToPixels(context, 10));

            if (openSansTypeface != null) {
                choiceCheckBox.setTypeface(openSansTypeface);
            }
            ((LinearLayout) baseView.findViewById(R.id.answer_options)).addView(choiceCheckBox, 0, params);
            // For a fresh question the submit button is reset to a disabled "Submit" until a box
            // is ticked; for an answered one the boxes are disabled and get no listener.
            if (!isHighlight) {
                choiceCheckBox.setEnabled(true);
                updateSubmitButton(baseView, false, false);
                choiceCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // finalI ties each box to its choice, so ticking stores that choice's ID
                        // regardless of the order in which boxes are ticked.
                        Integer id = question.getChoices().get(finalI).getChoiceID();
                        if (isChecked) {
                            selectedCheckboxIds.add(id);
                        } else if (!isChecked) {
                            selectedCheckboxIds.remove(id);
                        }
                        if (selectedCheckboxIds.size() > 0) {
                            updateSubmitButton(baseView, true, false);
                        } else {
                            updateSubmitButton(baseView, false, false);
                        }
                    }
                });
            } else {
                choiceCheckBox.setEnabled(false);
            }
        }

        // A flagged question gets all its boxes disabled, and the submit button then follows the
        // last-question rule.
        if (userFlag) {
            CommonUtils.setViewAndChildrenEnabled(baseView.findViewById(R.id.answer_options), false);
            updateSubmitButton(baseView, false, isLastQuestion());
        }
        // For an answered question with rationales, a Detail list is built from the question's own
        // choices and the checkboxes are replaced by the result view; without rationales the
        // disabled boxes stay.
        if (isHighlight) {
            updateSubmitButton(baseView, false, isLastQuestion());
            if (viewModel.isShowRationales()) {

                AssessmentQuestion currentQuestion = viewModel.getCurrentQuestion();
                Collections.sort(currentQuestion.getChoices(), (choice1, choice2) -> choice1.getChoiceID().compareTo(choice2.getChoiceID()));

                List<Detail> detailList = new ArrayList<>();
                for (int i = 0; i < currentQuestion.getChoices().size(); i++) {
                    Choice choice = currentQuestion.getChoices().get(i);

                    Detail detail = new Detail();
                    detail.setChoiceID(choice.getChoiceID());
                    detail.setIsCorrect(choice.getIsCorrect());

                    //add Rationale
                    String strRationale = choice.getRationale();
                    String strText = choice.getText();
                    // A rationale without spaces is treated as Base64, decoded as UTF-8 and turned
                    // from HTML into plain text, so such a rationale must be valid Base64 or
                    // Base64.decode throws.
                    if (!strRationale.contains(" ")) {
                        byte[] data = Base64.decode(strRationale, Base64.DEFAULT);
                        String successRationale = new String(data, StandardCharsets.UTF_8);
                        CharSequence rationale = Html.fromHtml(successRationale);
                        detail.setRationale(rationale.toString());
                    } else {
                        detail.setRationale(strRationale);
                    }

                    //add Choice Text
                    if (CommonUtils.isBase64(strText) && strText.length() % 4 == 0) {
                        byte[] data = Base64.decode(strText, Base64.DEFAULT);
                        String successText = new String(data, StandardCharsets.UTF_8);
                        CharSequence text = Html.fromHtml(successText);
                        detail.setText(text.toString());
                    } else {
                        detail.setText(strText);
                    }
                    detailList.add(detail);
                }

                // The correctness flag comes from the stored assessment answer, not from a fresh
                // server reply.
                boolean correct = currentQuestion.getAssessmentAnswer().getIsCorrect();
                highlightAnswerAndShowRationale(baseView, viewModel.isAnswered(currentQuestion.getQuestionNumber()), detailList, correct, currentQuestion.getAssessmentAnswer().getAnswerString());

            }
        }
    }
 
   
    /**
     * Hides the options container and shows the text-field container, built from a new EditText
     * and a unit label; editText1 is replaced on every call.
     */
    private void loadTextInputAnswerOption(View baseView, AssessmentQuestion question, SubmitAnswerRequest.Answer answer, boolean userFlag, boolean isHighlight) {
        Context context = baseView.getContext();

        LinearLayout answerOptionParent = (LinearLayout) baseView.findViewById(R.id.answer_options);
        answerOptionParent.removeAllViews();
        answerOptionParent.setVisibility(View.GONE);

        LinearLayout answerOptionLable = (LinearLayout) baseView.findViewById(R.id.lable_text);
        answerOptionLable.removeAllViews();
        answerOptionLable.setVisibility(View.VISIBLE);

        editText1 = new EditText(context);
        TextView lable = new TextView(context);

        // Both views get a fixed 650-pixel width; inserting the label and then the field at index
        // 0 puts the field above the unit label.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(650, RelativeLayout.LayoutParams.WRAP_CONTENT);

        ((LinearLayout) baseView.findViewById(R.id.lable_text)).addView(lable, 0, params);
        lable.setText(question.getUnit());

        ((LinearLayout) baseView.findViewById(R.id.lable_text)).addView(editText1, 0, params);

        // Type 5 takes digits and one symbol set of "1234567890." on a phone keypad, up to 20
        // characters; type 10 keeps the default input type.
        if (question.getQuestionTypeID() == 5) {
            editText1.setInputType(InputType.TYPE_CLASS_PHONE);
            DigitsKeyListener digitsKeyListener = DigitsKeyListener.getInstance("1234567890.");
            editText1.setKeyListener(digitsKeyListener);

            //use Filter to limit the allowed number of characters
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(20);
            editText1.setFilters(FilterArray);
        }

        // A flagged question keeps the field disabled, and the submit button follows the
        // last-question rule.
        if (userFlag) {
            editText1.setEnabled(false);
            updateSubmitButton(baseView, false, isLastQuestion());
        } else {
            editText1.setEnabled(true);
        }

        // For unanswered questions each edit stores non-empty text in inputTypeValue and enables
        // submit; clearing the field disables submit but leaves inputTypeValue holding the last
        // non-empty text.
        if(!isHighlight) {
            editText1.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!isHighlight) {
                        if (editText1.getText().length() > 0) {
                            inputTypeValue = String.valueOf(editText1.getText());
                            updateSubmitButton(baseView, true, false);
                        } else {
                            updateSubmitButton(baseView, false, false);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}
            });
        } else {
                // For answered questions no watcher is attached, and with rationales the field is
                // replaced by the result view, which passes a null answer string because the text
                // branch does not use one.
                updateSubmitButton(baseView, false, isLastQuestion());

            if (viewModel.isShowRationales()) {

                AssessmentQuestion currentQuestion = viewModel.getCurrentQuestion();
                Collections.sort(currentQuestion.getChoices(), (choice1, choice2) -> choice1.getChoiceID().compareTo(choice2.getChoiceID()));

                List<Detail> detailList = new ArrayList<>();
                for (int i = 0; i < currentQuestion.getChoices().size(); i++) {
                    Choice choice = currentQuestion.getChoices().get(i);

                    Detail detail = new Detail();
                    detail.setChoiceID(choice.getChoiceID());
                    detail.setIsCorrect(choice.getIsCorrect());

                    //add Rationale
                    String strRationale = choice.getRationale();
                    String strText = choice.getText();
                    if (!strRationale.contains(" ")) {
                        byte[] data = Base64.decode(strRationale, Base64.DEFAULT);
                        String successRationale = new String(data, StandardCharsets.UTF_8);
                        CharSequence rationale = Html.fromHtml(successRationale);
                        detail.setRationale(rationale.toString());
                    } else {
                        detail.setRationale(strRationale);
                    }

                    //add Choice Text
                    if (CommonUtils.isBase64(strText) && strText.length() % 4 == 0) {
                        byte[] data = Base64.decode(strText, Base64.DEFAULT);
                        String successText = new String(data, StandardCharsets.UTF_8);
                        CharSequence text = Html.fromHtml(successText);
                        detail.setText(text.toString());
                    } else {
                        detail.setText(strText);
                    }
                    detailList.add(detail);
                }

                boolean correct = currentQuestion.getAssessmentAnswer().getIsCorrect();
                highlightAnswerAndShowRationale(baseView, viewModel.isAnswered(currentQuestion.getQuestionNumber()), detailList, correct, null);

            }
        }
    }

    /**
     * Builds a RadioGroup with the fixed id answer_radio_group, which getSelectedRadioButtonIndex
     * and clearSelection look up; an answered question with rationales returns early with the
     * result view instead of buttons.
     */
    private void loadSingleChoiceAnswerOptions(View view, AssessmentQuestion question, SubmitAnswerRequest.Answer answer, boolean userFlag, boolean isHighlight) {
        Context context = view.getContext();

        LinearLayout answerOptionParent = (LinearLayout) view.findViewById(R.id.answer_options);
        answerOptionParent.removeAllViews();
        answerOptionParent.setVisibility(View.VISIBLE);

        LinearLayout answerOptionLable = (LinearLayout) view.findViewById(R.id.lable_text);
        answerOptionLable.removeAllViews();
        answerOptionLable.setVisibility(View.GONE);

        RadioGroup radioGroup = new RadioGroup(context);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

        radioGroup.setId(R.id.answer_radio_group);
        ((LinearLayout) view.findViewById(R.id.answer_options)).addView(radioGroup, 0, params);

        // While unanswered, a check enables submit and repaints the backgrounds: every button goes
        // transparent, then the checked one gets the selected color, so at most one looks
        // selected.
        if (!isHighlight) {
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                updateSubmitButton(view, true, false);
                Context currentContext = view.getContext();
                for (int i = 0; i < group.getChildCount(); i++) {
                    int radioButtonId = group.getChildAt(i).getId();
                    view.findViewById(radioButtonId).setBackgroundColor(ContextCompat.getColor(currentContext, android.R.color.transparent));
                }
                if (view.findViewById(checkedId) != null) {
                    view.findViewById(checkedId).setBackgroundColor(ContextCompat.getColor(currentContext, R.color.selected_answer_background));
                }
            });
        } else {

            if (viewModel.isShowRationales()) {

                AssessmentQuestion currentQuestion = viewModel.getCurrentQuestion();
                Collections.sort(currentQuestion.getChoices(), (choice1, choice2) -> choice1.getChoiceID().compareTo(choice2.getChoiceID()));

                List<Detail> detailList = new ArrayList<>();
                for (int i = 0; i < currentQuestion.getChoices().size(); i++) {
                    Choice choice = currentQuestion.getChoices().get(i);

                    Detail detail = new Detail();
                    detail.setChoiceID(choice.getChoiceID());
                    detail.setIsCorrect(choice.getIsCorrect());

                    //add Rationale
                    String strRationale = choice.getRationale();
                    String strText = choice.getText();

                    if (!strRationale.contains(" ")) {
                        byte[] data = Base64.decode(strRationale, Base64.DEFAULT);
                        String successRationale = new String(data, StandardCharsets.UTF_8);
                        CharSequence rationale = Html.fromHtml(successRationale);
                        detail.setRationale(rationale.toString());
                    } else {
                        detail.setRationale(strRationale);
                    }

                    //add Choice Text
                    if (!strText.contains(" ") && (strText.matches(".*\\d+.*") || strText.contains("="))) {
                        byte[] data = Base64.decode(strText, Base64.DEFAULT);
                        String successText = new String(data, StandardCharsets.UTF_8);
                        CharSequence text = Html.fromHtml(successText);
                        detail.setText(text.toString());
                    } else {
                        detail.setText(strText);
                    }
                    detailList.add(detail);
                }

                boolean correct = currentQuestion.getAssessmentAnswer().getIsCorrect();
                highlightAnswerAndShowRationale(view, viewModel.isAnswered(currentQuestion.getQuestionNumber()), detailList, correct, null);
                // Returning here skips building buttons, since the result view has already
                // replaced the group.
                return;
            }

        }

        // Sorting in place reorders the question's own choice list, which
        // prepareSubmitAnswerRequest later indexes by button position.
        Collections.sort(question.getChoices(), (choice1, choice2) -> choice1.getChoiceID().compareTo(choice2.getChoiceID()));

        for (int i = 0; i < question.getChoices().size(); i++) {
            Choice choice = question.getChoices().get(i);
            RadioButton choiceRadioButton = new RadioButton(context);
            if (choice.getText() != null && !choice.getText().isEmpty()) {
                choiceRadioButton.setText(CommonUtils.decodeBase64String(choice.getText()));
            }
            choiceRadioButton.setId(View.generateViewId());
            if( openSansTypeface!=null)
            	choiceRadioButton.setTypeface(openSansTypeface);

            choiceRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            choiceRadioButton.setPadding((int) CommonUtils.convertDpToPixels(context, 8), (int) CommonUtils.convertDpToPixels(context, 8), 0, (int) CommonUtils.convertDpToPixels(context, 8));

            RadioGroup.LayoutParams params1 = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

            if (i == question.getChoices().size() - 1) {
                params1.setMargins(0, (int) CommonUtils.convertDpToPixels(context, 16), 0, (int) CommonUtils.convertDpToPixels(context, 16));
            } else {
                params1.setMargins(0, (int) CommonUtils.convertDpToPixels(context, 16), 0, 0);
            }

            // A stored answer is matched by choice ID string, so the saved choice comes back
            // checked and highlighted when the question is revisited.
            if (answer != null) {
                if (answer.getAnswer().equals(String.valueOf(choice.getChoiceID()))) {
                    choiceRadioButton.setBackgroundColor(ContextCompat.getColor(context, R.color.selected_answer_background));
                    choiceRadioButton.setChecked(true);
                }
            }
            // Answered questions without rationales still show their buttons, but they are not
            // clickable.
            choiceRadioButton.setClickable(!isHighlight);
            radioGroup.addView(choiceRadioButton, question.getChoices().indexOf(choice), params1);

            // A flagged question has every option disabled.
            if (userFlag) {
                CommonUtils.setViewAndChildrenEnabled(answerOptionParent, false);
            }
        }
    }

    /**
     * Only a single-choice question, whose RadioGroup is the first child, is cleared; checkbox and
     * text answers are left as they are.
     */
    private void clearSelection() {
        View view = getView();
        if (view == null) {
            return;
        }
        LinearLayout answerOptions = (LinearLayout) view.findViewById(R.id.answer_options);
        View child = answerOptions.getChildAt(0);
        if (child instanceof RadioGroup) {
            RadioGroup group = (RadioGroup) child;
            group.clearCheck();
        }
    }

    /**
     * Wires both arrows once. Both move the user through reloadQuizData; in flagged-review mode
     * they step through the flagged list, otherwise they move by one question number.
     */
    private void handleNextAndPreviousNavigation() {
        View view = getView();
        if (view == null) {
            return;
        }
        ImageButton previousButton = view.findViewById(R.id.quiz_previous_question);
        // Forward-only quizzes start with Previous disabled; enableOrDisableNavigation never
        // re-enables it for them.
        if (viewModel.isForwardOnly()) {
            previousButton.setEnabled(false);
        } else {
            previousButton.setEnabled(true);
        }
        previousButton.setOnClickListener( v -> {
            // A checked flag on the question being left is sent to the server first, if the model
            // does not already record it.
            if (isFlagButtonChecked(view)) {
                callFlaggedAPIIfRequired(viewModel.getCurrentQuestion(), view);
            }
            int previousQuestionNumber = viewModel.getCurrentQuestionNumber();
            // Example: flagged list [3, 7, 9] while on 7 goes back to 3; on 3 a toast is shown,
            // the arrow disabled, and question 3 is simply reloaded.
            if (viewModel.isReviewingFlaggedQuestions()) {
                // Find index and get number
                int indexOfCurrentQuestion = viewModel.getFlaggedQuestions().indexOf(viewModel.getCurrentQuestionNumber());
                if (indexOfCurrentQuestion > 0) {
                    previousQuestionNumber = viewModel.getFlaggedQuestions().get(indexOfCurrentQuestion - 1);
                } else {
                    Toast.makeText(getContext(), "No more flagged questions", Toast.LENGTH_LONG).show();
                    previousButton.setEnabled(false);
                }
            } else {
                previousQuestionNumber -= 1;
            }
            reloadQuizData(previousQuestionNumber);
        });


        ImageButton nextButton = (ImageButton) view.findViewById(R.id.quiz_next_question);
        nextButton.setOnClickListener(view1 -> {
            if (!isFlagButtonChecked(view)) {
                // Leaving forward needs a flag, a local answer or a non-empty server answer
                // string; otherwise a toast is shown and the user stays on the question.
                if (viewModel.isAnswered(viewModel.getCurrentQuestionNumber()) == null && (viewModel.getCurrentQuestion().getAssessmentAnswer().getAnswerString() == null ||
                        viewModel.getCurrentQuestion().getAssessmentAnswer().getAnswerString().length() <= 0)) {
                    Toast.makeText(getContext(), "Please answer/flag the current question.", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Called unconditionally here; its own checks decide whether a flag request is sent.
            callFlaggedAPIIfRequired(viewModel.getCurrentQuestion(), view);
            int nextQuestionNumber = viewModel.getCurrentQuestionNumber();
            // Example: flagged [3, 7, 9] while on 7 moves to 9; on 9 a toast is shown, Next
            // disabled, and 9 is reloaded.
            if (viewModel.isReviewingFlaggedQuestions()) {
                // Find index and get number
                int indexOfCurrentQuestion = viewModel.getFlaggedQuestions().indexOf(viewModel.getCurrentQuestionNumber());
                if (indexOfCurrentQuestion < viewModel.getFlaggedQuestions().size() - 1) {
                    nextQuestionNumber = viewModel.getFlaggedQuestions().get(indexOfCurrentQuestion + 1);
                } else {
                    Toast.makeText(getContext(), "No more flagged questions", Toast.LENGTH_LONG).show();
                    nextButton.setEnabled(false);
                }
            } else {
                nextQuestionNumber += 1;
            }
            reloadQuizData(nextQuestionNumber);
        });
    }


    /**
     * Sends a flag record only for questions the model has neither flagged nor answered and that
     * have no server answer string, so a question already known to the server is not resent.
     */
    private void callFlaggedAPIIfRequired(AssessmentQuestion currentQuestion, View currentView) {
        if (!viewModel.isFlagged(currentQuestion.getQuestionNumber()) && viewModel.isAnswered(currentQuestion.getQuestionNumber()) == null && (viewModel.getCurrentQuestion().getAssessmentAnswer().getAnswerString() == null ||
                viewModel.getCurrentQuestion().getAssessmentAnswer().getAnswerString().length() <= 0)) {
            SubmitAnswerRequest.Answer answer = null;

            int testAttemptID = viewModel.getTestAttemptDetail().getTestAttemptID();

            String quizSessionKey = (String) SharedPrefsUtils.getSavedDataFromPref(getContext(),
                    "FR_2.0_QUIZ_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);


            // Multi-select sends the ticked IDs in the same format as prepareSubmitAnswerRequest,
            // and with none ticked it sends the answer "0" with type 0.
            if (currentQuestion.getQuestionTypeID() == 3) {
                if (selectedCheckboxIds != null && selectedCheckboxIds.size() > 0) {
                    String checkBoxString = "[";
                    for (int i = 1; i <= selectedCheckboxIds.size(); i++) {
                        checkBoxString += "{\"ChoiceID\" : " + String.valueOf(selectedCheckboxIds.get(i - 1));
                        if (i == selectedCheckboxIds.size()) {
                            checkBoxString += "}]";
                        } else {
                            checkBoxString += "},";
                        }
                    }
                    answer = new SubmitAnswerRequest.Answer(checkBoxString, currentQuestion.getQuestionTypeID());
                } else {
                    answer = new SubmitAnswerRequest.Answer("0", 0);
                }

            } else {
                // Every other type reads the radio selection; text-input questions have no
                // RadioGroup, so they always fall back to the answer "0" with type 0.
                Choice choice = null;
                if (getSelectedRadioButtonIndex(currentView) >= 0) {
                    // The same radio index is used to pick the choice, which relies on the
                    // ID-sorted button order set up in loadSingleChoiceAnswerOptions.
                    choice = currentQuestion.getChoices().get(getSelectedRadioButtonIndex(currentView));
                }

                if (choice != null) {
                    answer = new SubmitAnswerRequest.Answer(String.valueOf(choice.getChoiceID()), currentQuestion.getQuestionTypeID());
                } else {
                    answer = new SubmitAnswerRequest.Answer("0", 0);
                }
            }

            // The fourth argument is true here, unlike the normal submit; the response passes
            // through callAnswerAPI and handleAnswerData, where a null answer is recorded as
            // flagged.
            SubmitAnswerRequest request = new SubmitAnswerRequest(answer, 8, testAttemptID,
                    true, viewModel.isFlagged(currentQuestion.getQuestionNumber()), false, false,
                    viewModel.getPauseTimeLeft(), currentQuestion.getQuestionNumber(), viewModel.getTestSection().getID(), quizSessionKey, viewModel.getQuizTimeLeft(),viewModel.getUserSessionDetail().getUserSessionDetailID());
            callAnswerAPI(request);
        }
    }

    /**
     * Moves the model to the new question and rebuilds it without re-wiring listeners; must run
     * after any request built from the previous question's widgets.
     */
    private void reloadQuizData(int nextQuestionNumber) {

        viewModel.setCurrentQuestionNumber(nextQuestionNumber);
        boolean isFlagged = viewModel.isFlagged(viewModel.getCurrentQuestionNumber());
        SubmitAnswerRequest.Answer answer = viewModel.isAnswered(viewModel.getCurrentQuestionNumber());

        // A question counts as answered when the model has a local answer or the stored server
        // answer string is non-empty, and answered questions are rendered read-only.
        boolean isHighlight = answer != null || (viewModel.getCurrentQuestion().getAssessmentAnswer().getAnswerString() != null && viewModel.getCurrentQuestion().getAssessmentAnswer().getAnswerString().length() > 0);
        // Load necessary data for the current question number and reinitialize the views
        initializeViews(false, answer, isFlagged, isHighlight);
    }

    /**
     * Shows or hides the quiz action bar and swaps the arrow icon to match.
     */
    private void handleExpandAndCollapse(ImageButton image) {
        RelativeLayout navigation = getView().findViewById(R.id.quiz_actions);
        if (navigation.getVisibility() == View.GONE) {
            image.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_collapse));
            navigation.setVisibility(View.VISIBLE);
        } else {
            image.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_expand));
            navigation.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one small watermark image per id to watermark_group, dividing the screen width evenly
     * and skipping empty ids.
     */
    @Override
    public void onWatermarkImagesLoaded(String[] imageIds) {
        View view = getView();
        if (imageIds == null || imageIds.length == 0 || view == null) {
            return;
        }

        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        int padding = (int) CommonUtils.convertDpToPixels(view.getContext(), 8);
        // Example: if 8dp is 24 px and 28dp is 84 px, a 1080 px wide screen with 4 ids gives 1056
        // / 4 = 264 px, capped to 84 px.
        int imageWidth = (int) (((float) (point.x - padding)) / imageIds.length);
        int maxWidth = (int) CommonUtils.convertDpToPixels(view.getContext(), 28);
        if (imageWidth > maxWidth) {
            imageWidth = maxWidth;
        }
        // Each image is 6dp tall regardless of its width.
        int imageHeight = (int) CommonUtils.convertDpToPixels(view.getContext(), 6);
        for (String imageId : imageIds) {
            if (TextUtils.isEmpty(imageId)) {
                continue;
            }
            Drawable drawable = null;
            // The resource is chosen by the id's suffix "_0.png", "_1.png" or "_2.png".
            if (imageId.endsWith("_0.png")) {
                drawable = ContextCompat.getDrawable(view.getContext(), R.mipmap.watermark0);
            } else if (imageId.endsWith("_1.png")) {
                drawable = ContextCompat.getDrawable(view.getContext(), R.mipmap.watermark1);
            } else if (imageId.endsWith("_2.png")) {
                drawable = ContextCompat.getDrawable(view.getContext(), R.mipmap.watermark2);
            }

            if (drawable == null) {
                return;
            }

            LinearLayout watermarkLayout = getView().findViewById(R.id.watermark_group);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            params.width = imageWidth;
            params.height = imageHeight;

            ImageView imageView = new ImageView(view.getContext());
            imageView.setImageDrawable(drawable);

            watermarkLayout.addView(imageView, params);
        }
    }

    /**
     * Non-cancelable, so the user has to press the single button, which starts completion; shown
     * on quiz expiry and when the view is created with no time left.
     */
    private void showQuizEndingDialog() {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            callMarkQuizCompleteAPI();
        };

        AlertDialog.Builder alertDialogBuilder = DialogFactory.createSingleButtonDialog(getActivity(),R.layout.dialog_automatic_quiz_end_notification, "Complete and Score Test", listener);
        DialogFactory.showNonCancelableDialog(alertDialogBuilder);
    }


    /**
     * Tears down in the reverse of setup: it disposes subscriptions, detaches view-model listeners
     * and closes the pause dialog so it does not leak.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        compositeDisposable.dispose();

        if (viewModel != null) {
            // Detaching the listeners stops timer and watermark callbacks from reaching a destroyed fragment.
            viewModel.setQuizTimeListener(null);
            viewModel.setWatermarkListener(null);
        }

        if (pauseTimerDialog != null && pauseTimerDialog.isShowing()) {
            pauseTimerDialog.dismiss();
        }

    }

    /**
     * Both the flag and the pause views report here, but only the flag is handled; pause toggles
     * change nothing else.
     */
    @Override
    public void onToggled(TintedCheckedTextView tintedCheckedTextView, boolean toggle) {
        if (tintedCheckedTextView.getId() == R.id.quiz_flag) {
            if (toggle) {
                // The flagged icon is tinted with the secondary color after it is set, because the
                // tint applies to the drawable instance now attached.
                tintedCheckedTextView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_flagged), null, null);
                int color = ContextCompat.getColor(tintedCheckedTextView.getContext(), R.color.colorSecondary);
                tintedCheckedTextView.getCompoundDrawables()[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                tintedCheckedTextView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_not_flagged), null, null);
            }

            handleFlagged(toggle);
        }
    }

    /**
     * Shows the per-question flagged marker with its left drawable tinted, or removes it from
     * layout entirely.
     */
    private void showOrHideFlagIndicator(View view, boolean isFlagged) {
        TextView flaggedIndicator = (TextView) view.findViewById(R.id.question_flagged_indicator);
        if (flaggedIndicator == null) {
            return;
        }
        if (isFlagged) {
            // Change color of drawable of text view
            if (flaggedIndicator.getCompoundDrawables()[0] != null) {
                flaggedIndicator.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorSecondary), PorterDuff.Mode.SRC_IN);
            }
            flaggedIndicator.setVisibility(View.VISIBLE);
        } else {
            flaggedIndicator.setVisibility(View.GONE);

        }
    }

    /**
     * Applies a flag change to the screen and the model. Any toggle resets the end-with-flagged
     * choice, so the flagged-questions prompt appears again on the next Finalize.
     */
    private void handleFlagged(boolean isFlagged) {
        View currentView = getView();
        if (currentView == null) {
            return;
        }
        showOrHideFlagIndicator(currentView, isFlagged);
        viewModel.setEndQuizWithFlaggedQuestions(false);
        if (isFlagged) {
            // Flagging clears a single-choice selection and disables every option.
            clearSelection();
            setTitle(ContextCompat.getColor(currentView.getContext(), R.color.colorSecondary), "Flagged");

            CommonUtils.setViewAndChildrenEnabled(currentView.findViewById(R.id.answer_options), false);
            // The flag is added to the model here only on the last question or during review;
            // elsewhere it reaches the model through the server reply to callFlaggedAPIIfRequired.
            if (isLastQuestion() || viewModel.isReviewingFlaggedQuestions()) {
                viewModel.addFlagged(viewModel.getCurrentQuestionNumber());
            }
            // After clearSelection no radio is checked, so the index is -1 and submit is disabled
            // unless this is the last question, which makes it an enabled "Finalize".
            updateSubmitButton(currentView, getSelectedRadioButtonIndex(currentView) != -1, isLastQuestion());
        } else {
            setTitle(ContextCompat.getColor(currentView.getContext(), android.R.color.white), "");
            CommonUtils.setViewAndChildrenEnabled(currentView.findViewById(R.id.answer_options), true);
            // Unflagging re-enables the options, removes the number from the model and sets submit
            // from whether a radio is still checked.
            viewModel.removeFlagged(viewModel.getCurrentQuestionNumber());
            updateSubmitButton(currentView, getSelectedRadioButtonIndex(currentView) != -1, false);
        }
    }

    /**
     * Each pause tick makes sure the dialog is visible, creating it when needed (or giving up with
     * no view), then writes both times formatted as hours, minutes and seconds.
     */
    @Override
    public void updatePauseTime(long elapsedTime, long remainingTime) {
        Log.d("TIME PAUSED", "" + elapsedTime);
        if (pauseTimerDialog == null || !pauseTimerDialog.isShowing()) {
            if (pauseTimerDialog != null) {
                pauseTimerDialog.show();
            } else {
                if (getView() == null) {
                    return;
                } else {
                    createAndShowPauseTimer(getView());
                }
            }
        }
        // pauseTimerDialog is non-null at this point, because every branch above either shows it,
        // creates it or returns.
        TextView timeRemaining = (TextView) pauseTimerDialog.findViewById(R.id.dialog_time_remaining);
        TextView timeElapsed = (TextView) pauseTimerDialog.findViewById(R.id.dialog_time_elapsed);

        if (timeRemaining != null) {
            long timeInsSeconds = remainingTime;
            String time = CommonUtils.timeSpentInHoursAndMinsAndSecs(timeInsSeconds);
            timeRemaining.setText(time);
        }

        if (timeElapsed != null) {
            long timeInsSeconds = elapsedTime;
            String time = CommonUtils.timeSpentInHoursAndMinsAndSecs(timeInsSeconds);
            timeElapsed.setText(time);
        }


        // When pause time is used up the quiz resumes on its own; the pause view is untoggled and
        // handlePause re-runs so the view is disabled.
        if (remainingTime == 0) {
            resumeQuiz();

            if (getView() != null) {
                ((TintedCheckedTextView) getView().findViewById(R.id.quiz_pause)).toggle();
                //need to update pause view in quiz to be disabled as pause time is used fully
                handlePause(getView());
            }
        }
    }


    /**
     * The quiz timer ran out, so the user can only complete and score the attempt.
     */
    @Override
    public void quizTimeCompleted() {
        showQuizEndingDialog();
    }

    /**
     * Returning false leaves touch events to the view's normal handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    /**
     * The host activity implements this to learn that completion succeeded;
     * handleMarkQuizAsCompleteResponse calls it only when the server returns true.
     */
    public interface QuizCompletionListener {
        void onQuizCompleted();
    }

}
