/*
 * Holds the state of one quiz attempt for the screen and coordinates it with the QuizRepository.
 * Server data arrives through setCurrentQuizData, which copies the attempt, section and session
 * details, flattens the section's questions, starts the timers and fires the start-up sync calls.
 * Answers and review flags are tracked twice, in the local answeredQuestions and flaggedQuestions
 * lists and on the AssessmentQuestion objects themselves, and the lookup methods consult both.
 * Three CountDownTimers run alongside: a ten-minute inactivity timer that sends a stop request
 * when it expires, a quiz-time timer and a pause-time timer, which keep quizTimeLeft and
 * pauseTimeLeft in seconds so the status requests report current values. Views get callbacks
 * through weakly held listeners and LiveData from the repository, and onCleared cancels the timers
 * and disposes the Rx subscriptions.
 */
package com.valvora.ati.fr2.ui.quiz;

import android.app.Application;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_answer_response.Detail;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_answer_response.QuizAnswerResponse;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.AssessmentQuestion;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.Choice;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.QuizApiResponse;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.TestAttemptDetail;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.TestSection;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.UserSessionStatusDetail;
import com.valvora.ati.fr2.data.model.api.quiz.request.StopQuizRequest;
import com.valvora.ati.fr2.data.model.api.quiz.request.SubmitAnswerRequest;
import com.valvora.ati.fr2.data.model.api.quiz.request.SyncStatusRequest;
import com.valvora.ati.fr2.data.model.api.quiz.request.SyncTestAttemptRequest;
import com.valvora.ati.fr2.data.model.api.quiz.request.UpdateStatusRequest;
import com.valvora.ati.fr2.data.model.api.quiz.sync_status.CreateUserSessionDetailResponse;
import com.valvora.ati.fr2.data.model.api.quiz.sync_status.SyncStatusResponse;
import com.valvora.ati.fr2.data.model.api.quiz.sync_status.SyncTestAttemptResponse;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.repository.QuizRepository;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

/**
 * Being an AndroidViewModel, it survives configuration changes of its screen, so the timers and
 * counters held here keep running while the screen is recreated.
 */
public class QuizViewModel extends AndroidViewModel {

    private QuizRepository quizRepository;
    /**
     * Null until getQuizDataFromApi is first called, and replaced there only when no successful
     * value is held.
     */
    private LiveData<Resource<QuizApiResponse>> quizData;
    /**
     * A fresh LiveData is created for each submitted answer, so observers of an earlier one do not
     * receive later answers and must observe the new one.
     */
    private LiveData<Resource<QuizAnswerResponse>> answerData;
    private LiveData<Resource<Boolean>> quizComplete;
    /**
     * Compared with AssessmentQuestion.getQuestionNumber rather than used as a list index, because
     * getCurrentQuestion searches by number; clearSavedData sets it to -1.
     */
    private int currentQuestionNumber;
    /**
     * Kept ascending without duplicates by addFlagged; created lazily, so it is null until the
     * first flag or section parse.
     */
    private ArrayList<Integer> flaggedQuestions;
    /**
     * Answer responses in submission order; the same question number may appear more than once,
     * and isAnswered returns the earliest match.
     */
    private ArrayList<QuizAnswerResponse> answeredQuestions;
    private boolean isForwardOnly;
    private boolean endQuizWithFlaggedQuestions;
    private ArrayList<AssessmentQuestion> questions; // parsed from sections
    private int noOfQuestions;

    private TestAttemptDetail testAttemptDetail;
    private TestSection testSection;
    private UserSessionStatusDetail userSessionDetail;
    private AssessmentDataForAnAttempt dataForAnAttempt;
    private boolean showRationales;
    private boolean showCalculator;

    private CountDownTimer inactivityTimer;
    private CountDownTimer pauseTimeLeftTimer, quizTimeLeftTimer;
    /**
     * Seconds remaining, written by the timer callbacks and read when building status requests; -1
     * marks a value not yet seeded from the server, and setCurrentQuizData checks it so a later
     * call keeps the locally counted value.
     */
    private volatile long quizTimeLeft = -1, pauseTimeLeft = -1;

    /**
     * Held weakly so the ViewModel, which outlives its screen, does not keep a destroyed screen
     * reachable; every use checks both the reference and get() for null.
     */
    private WeakReference<StatusAndTimeoutListener> statusAndTimeoutListener;
    private WeakReference<QuizTimeListener> quizTimeListener;
    private WeakReference<WatermarkListener> watermarkListener;

    private String[] watermarkImages = null;
    private boolean reviewingFlaggedQuestions;

    /**
     * Collects the start-up and watermark subscriptions so clearSavedData can dispose them
     * together; once disposed, a CompositeDisposable disposes anything added to it afterwards at
     * once.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Inject
    QuizViewModel(QuizRepository repository, Application application) {
        super(application);
        quizRepository = repository;
    }

    // It doesn't go to API if it already has the data
    void getQuizDataFromApi(AssessmentDataForAnAttempt assessmentDataForAnAttempt) {
        // LiveData.getValue is null until the repository posts, so a request still in flight or
        // one that failed leads to a new request; only a held SUCCESS value is reused.
        if (quizData == null || quizData.getValue() == null || quizData.getValue().status != Resource.Status.SUCCESS) {
            quizData = quizRepository.getQuizData(URLHelper.getAssessmentActivityURL(), assessmentDataForAnAttempt);
        }
    }

    void getAnswerFromApi(SubmitAnswerRequest request) {
        answerData = quizRepository.getAnswerForQuestion(URLHelper.getSubmitQuizAnswerURL(), request);
    }

    void markQuizAsComplete(AssessmentDataForAnAttempt assessmentDataForAnAttempt) {
        quizComplete = quizRepository.completeQuiz(URLHelper.getCompleteQuizURL(), assessmentDataForAnAttempt);
    }

    LiveData<Resource<QuizApiResponse>> getQuizData() {
        return quizData;
    }

    LiveData<Resource<QuizAnswerResponse>> getAnswerData() {
        return answerData;
    }

    LiveData<Resource<Boolean>> getQuizComplete() {
        return quizComplete;
    }

    int getCurrentQuestionNumber() {
        return currentQuestionNumber;
    }

    ArrayList<Integer> getFlaggedQuestions() {
        return flaggedQuestions;
    }

    ArrayList<QuizAnswerResponse> getAnsweredQuestions() {
        return answeredQuestions;
    }

    ArrayList<AssessmentQuestion> getQuestions() {
        return questions;
    }

    long getQuizTimeLeft() {
        return quizTimeLeft;
    }

    long getPauseTimeLeft() {
        return pauseTimeLeft;
    }

    void setUserSessionDetail(UserSessionStatusDetail userSessionDetail) {
        this.userSessionDetail = userSessionDetail;
    }

    void setCurrentQuestionNumber(int currentQuestionNumber) {
        this.currentQuestionNumber = currentQuestionNumber;
    }

    void setStatusAndTimeoutListener(StatusAndTimeoutListener statusAndTimeoutListener) {
        this.statusAndTimeoutListener = new WeakReference<>(statusAndTimeoutListener);
    }

    void setQuizTimeListener(QuizTimeListener quizTimeListener) {
        this.quizTimeListener = new WeakReference<>(quizTimeListener);
    }

    public void setWatermarkListener(WatermarkListener watermarkListener) {
        this.watermarkListener = new WeakReference<>(watermarkListener);
    }

    /**
     * Must run before the counters, timers and request builders are usable, since they read
     * testAttemptDetail, testSection, userSessionDetail and questions, which are set here.
     */
    void setCurrentQuizData(int currentQuestionNumber, TestAttemptDetail testAttemptDetail, TestSection testSection, UserSessionStatusDetail userSessionDetail, AssessmentDataForAnAttempt dataForAnAttempt, boolean showRationales, boolean showCalculator, boolean isForwardOnly) {
        this.currentQuestionNumber = currentQuestionNumber;
        this.testSection = testSection;
        this.testAttemptDetail = testAttemptDetail;
        this.userSessionDetail = userSessionDetail;
        this.dataForAnAttempt = dataForAnAttempt;
        this.showRationales = showRationales;
        this.showCalculator = showCalculator;
        this.isForwardOnly = isForwardOnly;
        if (this.quizTimeLeft == -1) {
            // Seeded only on the first call; the server value is truncated with intValue() and
            // treated as seconds, since startQuizTimeLeftTimer multiplies it by 1000.
            quizTimeLeft = testAttemptDetail.getTimeLeft().intValue();
        }
        if (this.pauseTimeLeft == -1) {
            pauseTimeLeft = testAttemptDetail.getPauseTimeLeft().intValue();
        }

        // Order matters: parseTestSection fills questions before callQuizStartedAPIs builds a
        // request from questions.size() and the answered count, and quizTimeLeft is seeded above
        // before startQuizTimeLeftTimer turns it into milliseconds.
        parseTestSection(testSection);
        startInactiveCountdown();
        startQuizTimeLeftTimer();
        callQuizStartedAPIs();
        loadWatermarkImages();
    }

    private void clearSavedData() {
        if (answeredQuestions != null) answeredQuestions.clear();
        if (flaggedQuestions != null) flaggedQuestions.clear();
        reviewingFlaggedQuestions = false;
        currentQuestionNumber = -1;
        testAttemptDetail = null;
        testSection = null;
        questions = null;
        noOfQuestions=0;
        // Cancelling the timers stops their callbacks from reaching listeners, or sending the
        // inactivity stop request, after the ViewModel is cleared.
        clearCountdownTimers();
        if (compositeDisposable != null) compositeDisposable.dispose();
    }

    void clearCountdownTimers() {
        cancelInactiveCountdown();
        stopPauseTimeLeftTimer();
        stopQuizTimeLeftTimer();
    }

    TestAttemptDetail getTestAttemptDetail() {
        return testAttemptDetail;
    }

    TestSection getTestSection() {
        return testSection;
    }

    int getNoOfQuestions() {
        return noOfQuestions;
    }

    UserSessionStatusDetail getUserSessionDetail() {
        return userSessionDetail;
    }

    void setReviewingFlaggedQuestions(boolean reviewingFlaggedQuestions) {
        this.reviewingFlaggedQuestions = reviewingFlaggedQuestions;
    }

    boolean isReviewingFlaggedQuestions() {
        return reviewingFlaggedQuestions;
    }

    boolean isShowRationales() {
        return showRationales;
    }

    boolean isShowCalculator() {
        return showCalculator;
    }

    boolean isForwardOnly() {
        return this.isForwardOnly;
    }

    boolean isEndQuizWithFlaggedQuestions() {
        return endQuizWithFlaggedQuestions;
    }

    void setEndQuizWithFlaggedQuestions(boolean endQuizWithFlaggedQuestions) {
        this.endQuizWithFlaggedQuestions = endQuizWithFlaggedQuestions;
    }

    /**
     * Responses without a summary are ignored, because the question number is taken from the
     * summary.
     */
    void addFlagged(QuizAnswerResponse answer) {
        if (answer == null || answer.getSummary() == null) {
            Log.d("NULL", "Answer response is null");
            return;
        }
        addFlagged(answer.getSummary().getQuestionNumber());
    }

    void addFlagged(int questionNumber) {
        if (flaggedQuestions == null) {
            flaggedQuestions = new ArrayList<>();
        }

        // Sorting after each insert keeps the list ascending: adding 4 to [2, 7] gives [2, 4, 7],
        // and adding 4 again changes nothing.
        if (!flaggedQuestions.contains(questionNumber)) {
            flaggedQuestions.add(questionNumber);
            Collections.sort(flaggedQuestions);
        }
    }

    void removeFlagged(int questionNumber) {
        // The question's own flag is cleared as well, because isFlagged also returns true for
        // questions flagged for review on the server; otherwise a removed flag would still be
        // reported.
        for (AssessmentQuestion question : questions) {
            if (question.getQuestionNumber() == questionNumber && question.getIsFlaggedForReview()) {
                question.setIsFlaggedForReview(false);
            }
        }
        if (flaggedQuestions == null) {
            Log.e("NULL", "No Flagged questions..");
            return;
        }

        // The index from indexOf is passed to remove(int), because passing the int question number
        // directly would remove by position; addFlagged never adds a duplicate, so there is at
        // most one occurrence.
        if (flaggedQuestions.contains(questionNumber)) {
            // removes the first occurrence of the question number
            flaggedQuestions.remove(flaggedQuestions.indexOf(questionNumber));
        }
    }

    /**
     * Returns true when the number is in the local list or any question carries the server flag;
     * the first check returns early only when there is no flag list and no question to scan.
     */
    boolean isFlagged(int questionNumber) {
        if (flaggedQuestions == null &&
                (questions == null || questions.isEmpty())) {
            return false;
        }
        if (flaggedQuestions != null && flaggedQuestions.contains(questionNumber)) {
            return true;
        }

        if (questions != null) {
            for (AssessmentQuestion question : questions) {
                if (question.getQuestionNumber() == questionNumber && question.getIsFlaggedForReview()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * currentQuestionNumber must point at the question this response answers, because the response
     * is written onto getCurrentQuestion() rather than looked up by the summary's number.
     */
    void addAnswered(QuizAnswerResponse answer) {
        if (answer == null) {
            Log.d("NULL", "Answer response is null");
            return;
        }
        if (answeredQuestions == null) {
            answeredQuestions = new ArrayList<>();
        }
        answeredQuestions.add(answer);
        AssessmentQuestion question = getCurrentQuestion();
        // In every branch the summary's answer string and scored result are copied onto the
        // question's AssessmentAnswer, and its choices are replaced by ones rebuilt from the
        // response details.
        if (question.getQuestionTypeID() == 5 || question.getQuestionTypeID() == 10) {

            question.getAssessmentAnswer().setAnswer(answer.getSummary().getAnswerString());
            question.getAssessmentAnswer().setIsCorrect(answer.getSummary().getScoredCorrect());

            // Sorts the response's own detail list in place by choice ID, so details 31, 12, 20
            // become choices 12, 20, 31; only ID, correctness, rationale and text are carried over
            // to each Choice.
            Collections.sort(answer.getDetails(), (dt1, dt2) -> dt1.getChoiceID().compareTo(dt2.getChoiceID()));
            List<Choice> choices = new ArrayList<>();
            for (int i = 0; i < answer.getDetails().size(); i++) {
                Detail detail = answer.getDetails().get(i);
                Choice choice = new Choice();

                choice.setChoiceID(detail.getChoiceID());
                choice.setIsCorrect(detail.getIsCorrect());
                choice.setRationale(detail.getRationale());
                choice.setText(detail.getText());

                choices.add(choice);
            }
            question.setChoices(choices);

        } else if (question.getQuestionTypeID() == 3) {
            question.getAssessmentAnswer().setAnswer(answer.getSummary().getAnswerString());
            question.getAssessmentAnswer().setIsCorrect(answer.getSummary().getScoredCorrect());

            Collections.sort(answer.getDetails(), (dt1, dt2) -> dt1.getChoiceID().compareTo(dt2.getChoiceID()));
            List<Choice> choices = new ArrayList<>();
            for (int i = 0; i < answer.getDetails().size(); i++) {
                Detail detail = answer.getDetails().get(i);
                Choice choice = new Choice();

                choice.setChoiceID(detail.getChoiceID());
                choice.setIsCorrect(detail.getIsCorrect());
                choice.setRationale(detail.getRationale());
                choice.setText(detail.getText());

                choices.add(choice);
            }
            question.setChoices(choices);
        } else {
            question.getAssessmentAnswer().setAnswer(answer.getSummary().getAnswerString());
            question.getAssessmentAnswer().setIsCorrect(answer.getSummary().getScoredCorrect());

            Collections.sort(answer.getDetails(), (dt1, dt2) -> dt1.getChoiceID().compareTo(dt2.getChoiceID()));
            List<Choice> choices = new ArrayList<>();
            for (int i = 0; i < answer.getDetails().size(); i++) {
                Detail detail = answer.getDetails().get(i);
                Choice choice = new Choice();

                choice.setChoiceID(detail.getChoiceID());
                choice.setIsCorrect(detail.getIsCorrect());
                choice.setRationale(detail.getRationale());
                choice.setText(detail.getText());

                choices.add(choice);
            }
            question.setChoices(choices);
        }
    }

    /**
     * Local responses take precedence: a question answered in this session returns the answer from
     * its first stored response, otherwise the answer on a question marked as answered by the
     * server is returned, and null means neither source has one.
     */
    SubmitAnswerRequest.Answer isAnswered(int questionNumber) {
        if (answeredQuestions != null) {
            for (QuizAnswerResponse r : answeredQuestions) {
                if (r.getSummary().getQuestionNumber() == questionNumber) {
                    r.getSummary().getAnswerString();
                    return r.getSummary().getAnswer();
                }
            }
        }
        for (AssessmentQuestion q : questions) {
            if (q.getQuestionNumber() == questionNumber && q.getHasBeenAnswered()) {
                return q.getAssessmentAnswer().getAnswer();
            }
        }
        return null;
    }

    //Parse sections to questions
    private void parseTestSection(TestSection testSection) {
        // The count comes from the section itself, not from the size of the question list.
        this.noOfQuestions=testSection.getQuestionCount();
        // The cast keeps the section's own list object, so flag and answer updates made on these
        // questions also show through getTestSection; the section must hold an ArrayList or the
        // cast throws ClassCastException.
        questions = (ArrayList<AssessmentQuestion>) testSection.getAssessmentQuestions();
        if(flaggedQuestions==null){
            flaggedQuestions=new ArrayList<>();
        }
        for(AssessmentQuestion assessmentQuestion:questions){
            // Server-side flags are merged into the local list through addFlagged, which skips
            // duplicates and keeps the list sorted.
            if(assessmentQuestion.getIsFlaggedForReview()){
                addFlagged(assessmentQuestion.getQuestionNumber());
            }
        }
    }

    /**
     * Linear search by question number; returns null when questions are not parsed yet or no
     * question has the current number.
     */
    AssessmentQuestion getCurrentQuestion() {
        if(questions==null){
            return null;
        }
        for (AssessmentQuestion q : questions) {
            if (q.getQuestionNumber() == currentQuestionNumber)
                return q;
        }
        return null;
    }

    /**
     * Each question counts at most once if it has a server answer or a local response: with 12
     * questions, 3 answered earlier and 2 answered now, the result is 5 even if one response was
     * stored twice.
     */
    int getNoOfAnsweredQuestions() {
        int n = 0;

        if(questions !=null)
        for (AssessmentQuestion q : questions) {
            if ((q.getAssessmentAnswer() != null && q.getAssessmentAnswer().getAnswer() != null)||
                    checkIsAnsweredLocally(q))
                n++;
        }
        return n;
    }

    /**
     * Null responses, summaries and numbers are skipped, and numbers are compared through intValue
     * so two boxed Integers are not compared by identity.
     */
    private boolean checkIsAnsweredLocally(AssessmentQuestion question){
        if(answeredQuestions !=null && answeredQuestions.size()>0){
            for(QuizAnswerResponse quizAnswerResponse : answeredQuestions){
                if(quizAnswerResponse!=null && quizAnswerResponse.getSummary()!=null && quizAnswerResponse.getSummary().getQuestionNumber()!=null){
                    if(quizAnswerResponse.getSummary().getQuestionNumber().intValue() == question.getQuestionNumber().intValue()){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only questions with a non-empty answer string and an isCorrect of true count; a null
     * isCorrect counts as not correct instead of being unboxed.
     */
    int getNoOfCorrectAnswers() {
        int n = 0;
        if (questions != null)
            for (AssessmentQuestion q : questions) {
                if (q.getAssessmentAnswer() != null && !TextUtils.isEmpty(q.getAssessmentAnswer().getAnswerString())
                        && q.getAssessmentAnswer().getIsCorrect() != null && q.getAssessmentAnswer().getIsCorrect()) {

                    n++;
                }
            }
        return n;
    }

    /**
     * Start inactive countdown timer; when it finishes, the quiz is stopped and the session times out.
     */
    void startInactiveCountdown() {
        Log.d("INACTIVE TIMER", "STARTED");
        // The timer is built once and then reused; calling start on it again begins the full ten
        // minutes anew, which restartInactiveCountdown relies on.
        if (inactivityTimer == null) {
            inactivityTimer = new CountDownTimer(600000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d("Inactive time remaining", (millisUntilFinished / 1000) + " seconds");
                    // Fires on every tick in the last two minutes, so with 1000 ms ticks the
                    // listener is called about once a second from just under 120 seconds down, not
                    // just once.
                    if (millisUntilFinished < 120000L) {
                        Log.d("WITHIN 2 MIN REMAINING", "STARTED");
                        if (statusAndTimeoutListener != null && statusAndTimeoutListener.get() != null)
                            statusAndTimeoutListener.get().twoMinutesToSessionTimeOut();
                    }
                }

                @Override
                public void onFinish() {
                    Log.d("WITHIN 2 MIN REMAINING", "TIMEOUT");


                    // The stop request reads the quiz session key from preferences, the same one
                    // prepareUpdateStatusRequest reads, while the sync requests read a different
                    // key.
                    String token = (String) SharedPrefsUtils.getSavedDataFromPref(FRApp.getApp(), "FR_2.0_QUIZ_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
                    // Without an attempt ID no stop request is sent and the listener is not told
                    // about the timeout.
                    if (testAttemptDetail != null && testAttemptDetail.getTestAttemptID() != null) {
                        StopQuizRequest stopQuizRequest = new StopQuizRequest(8, 0, true, "", token, 14, testAttemptDetail.getTestAttemptID());
                        quizRepository.stopQuiz(URLHelper.getStopQuizURL(), stopQuizRequest);
                        // The timeout callback is posted 500 ms later on this thread's Looper, so
                        // it runs after the stop request has been handed to the repository.
                        new Handler().postDelayed(() -> {
                            if (statusAndTimeoutListener != null && statusAndTimeoutListener.get() != null)
                                statusAndTimeoutListener.get().onSessionTimeOut();
                        }, 500);
                    }
                }
            }.start();
        } else {
            inactivityTimer.start();
        }
    }

    /**
     * Cancel inactive countdown timer.
     */
    void cancelInactiveCountdown() {
        if (inactivityTimer != null) {
            Log.d("INACTIVE TIMER", "CANCELLED");
            inactivityTimer.cancel();
        }
    }

    /**
     * Restart inactive countdown timer.
     */
    void restartInactiveCountdown() {
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
        }
        Log.d("INACTIVE TIMER", "RESTARTED");
        startInactiveCountdown();
    }

    /**
     * Starts quiz time left countdown timer.
     */
    void startQuizTimeLeftTimer() {
        Log.d("QUIZ TIME TIMER", "STARTED");
        // quizTimeLeft is in seconds, so 1500 starts a 1,500,000 ms countdown; a new timer is
        // built from the current value on each call, so starting again after stopQuizTimeLeftTimer
        // continues from the time left.
        quizTimeLeftTimer = new CountDownTimer(quizTimeLeft * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the remainder, so 119,400 ms becomes 119; the status
                // update fires whenever the floored value is a multiple of 60, such as 120 or 60.
                quizTimeLeft = millisUntilFinished / 1000;

                if (quizTimeLeft % 60 == 0)
                    if (statusAndTimeoutListener != null && statusAndTimeoutListener.get() != null)
                        statusAndTimeoutListener.get().updateQuizStatus(false);
            }

            @Override
            public void onFinish() {
                if (quizTimeListener != null && quizTimeListener.get() != null) {
                    quizTimeListener.get().quizTimeCompleted();
                }
            }
        }.start();
    }

    /**
     * Stops quiz time left countdown timer.
     */
    void stopQuizTimeLeftTimer() {
        Log.d("QUIZ TIME TIMER", "STOPPED");
        if (this.quizTimeLeftTimer != null)
            quizTimeLeftTimer.cancel();
    }

    /**
     * Starts pause time left countdown timer.
     */
    boolean startPauseTimeLeftTimer() {
        Log.d("PAUSE TIME TIMER", "STARTED");
        // A pause budget of zero or less, including the 0 written by onFinish, refuses a new pause
        // timer and returns false so the caller can react.
        if (pauseTimeLeft <= 0) {
            Log.d("PAUSE TIME TIMER", "Pause time has ended. Cannot start the timer");
            return false;
        }
        pauseTimeLeftTimer = new CountDownTimer(pauseTimeLeft * 1000, 1000) {
            private AtomicLong timeSpent = new AtomicLong(testSection.getPauseTimeLimit() - pauseTimeLeft);

            @Override
            public void onTick(long millisUntilFinished) {
                pauseTimeLeft = millisUntilFinished / 1000;
                if (quizTimeListener != null && quizTimeListener.get() != null) {
                    // Reports elapsed quiz time as the time limit minus quizTimeLeft, so a limit
                    // of 1800 with 1500 left reports 300, together with the pause seconds left.
                    quizTimeListener.get().updatePauseTime(testAttemptDetail.getTimeLimit() - quizTimeLeft, pauseTimeLeft);
                }

                if (pauseTimeLeft % 60 == 0)
                    if (statusAndTimeoutListener != null && statusAndTimeoutListener.get() != null)
                        statusAndTimeoutListener.get().updateQuizStatus(false);
            }

            @Override
            public void onFinish() {
                // Set explicitly because the last tick can leave a value above zero; zero makes
                // later startPauseTimeLeftTimer calls return false.
                pauseTimeLeft = 0;
            }
        }.start();
        return true;
    }

    /**
     * Stops pause time left countdown timer.
     */
    void stopPauseTimeLeftTimer() {
        Log.d("PAUSE TIME TIMER", "STOPPED");
        if (this.pauseTimeLeftTimer != null)
            pauseTimeLeftTimer.cancel();
    }

    /**
     * Call quiz started API's with rxjava.
     */
    private void callQuizStartedAPIs() {
        // The second start-up call runs only after the first succeeds; a failure in either is only
        // logged, and both results are observed on the main thread and held in
        // compositeDisposable.
        Observable<SyncTestAttemptResponse> syncTestAttemptResponse = quizRepository.syncTestAttempt(URLHelper.getSyncTestAttemptURL(), prepareSyncTestAttemptRequest());
        compositeDisposable.add(syncTestAttemptResponse.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                response -> {
                    Log.d("QUIZ START API 1", "Success!!");
                    callCreateUserSessionDetail();
                },
                e -> {
                    Log.e("QUIZ START API 1 ERROR", String.valueOf(e.getMessage()));
                }
        ));
    }

    private void callCreateUserSessionDetail() {
        Observable<CreateUserSessionDetailResponse> createUserSessionDetailResponse = quizRepository.createUserSessionDetail(URLHelper.getCreateUserSessionDetailURL(), prepareSyncStatusRequest());
        compositeDisposable.add(createUserSessionDetailResponse.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                response -> {
                    Log.d("QUIZ START API 2", "Success!!");
                },
                e -> {
                    Log.e("QUIZ START API 2 ERROR", String.valueOf(e.getMessage()));
                }
        ));
    }

    /**
     * Needs testAttemptDetail, userSessionDetail and questions to be set; the completion fraction
     * is answered over total, so 3 of 12 gives 0.25, and parentTestAttemptID stays 0 unless the
     * attempt data has a post-study quiz under a focused review.
     */
    private SyncTestAttemptRequest prepareSyncTestAttemptRequest() {
        String token = (String) SharedPrefsUtils.getSavedDataFromPref(getApplication(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        String authorizationID = null;
        if (dataForAnAttempt != null) {
            authorizationID = dataForAnAttempt.getAuthorizationID();
        }
        long parentTestAttemptID = 0;
        if (dataForAnAttempt != null && dataForAnAttempt.getFocusedReview() != null && dataForAnAttempt.getFocusedReview().getPostStudyQuiz() != null) {
            parentTestAttemptID = dataForAnAttempt.getFocusedReview().getPostStudyQuiz().getParentTestAttemptID();
        }
        return new SyncTestAttemptRequest(getNoOfAnsweredQuestions(), 1, testAttemptDetail.getAssessmentBatchID(),
                testAttemptDetail.getAssessmentID(), authorizationID, testAttemptDetail.getDateCreated(),
                userSessionDetail.getDateModified(), testAttemptDetail.getInstitutionID(), parentTestAttemptID,
                pauseTimeLeft, (float) getNoOfAnsweredQuestions() / questions.size(), token,
                testAttemptDetail.getStartTime(), 30, testAttemptDetail.getTestAttemptID(),
                testAttemptDetail.getTestTypeID(), quizTimeLeft, testAttemptDetail.getTimeLimit(), questions.size(),
                questions.size(), testAttemptDetail.getUserID());
    }

    /**
     * Hit update quiz status API.
     */
    Observable<UserSessionStatusDetail> updateQuizStatus(boolean isCompleted) {
        // The request is built when this is called, capturing quizTimeLeft and pauseTimeLeft at
        // that moment; nothing here subscribes to the returned Observable, so threading and
        // disposal are left to the caller.
        return quizRepository.updateQuizStatus(URLHelper.getUpdateQuizStatusURL(), prepareUpdateStatusRequest(isCompleted));
    }

    /**
     * Hit sync quiz status API.
     */
    Observable<SyncStatusResponse> syncQuizStatus() {
        return quizRepository.syncQuizStatus(URLHelper.getSyncQuizStatusURL(), prepareSyncStatusRequest());
    }

    /**
     * Hit API to load watermark images.
     */
    void loadWatermarkImages() {
        // Needs testAttemptDetail, whose attempt ID goes into the URL; the loaded images reach the
        // watermark listener on the main thread, and errors are only logged.
        Observable<String[]> watermarkImageUrls = quizRepository.getWatermarkImages(URLHelper.getWatermarkImagesURL(testAttemptDetail.getTestAttemptID()));
        compositeDisposable.add(watermarkImageUrls.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                watermarks -> {
                    handleWatermarkImages(watermarks);
                },
                e -> {
                    Log.e("WATERMARK API ERROR", String.valueOf(e.getMessage()));
                }
        ));
    }

    private void handleWatermarkImages(String[] watermarks) {
        if (watermarkListener != null && watermarkListener.get() != null)
            watermarkListener.get().onWatermarkImagesLoaded(watermarks);
    }

    /**
     * Prepare update quiz status request.
     */
    private UpdateStatusRequest prepareUpdateStatusRequest(boolean isComplete) {
        String token = (String) SharedPrefsUtils.getSavedDataFromPref(getApplication(), "FR_2.0_QUIZ_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        int testAttemptIDCurrent = testAttemptDetail.getTestAttemptID();
        // Sends the locally counted quizTimeLeft and pauseTimeLeft, so it reports whatever the
        // timers last wrote.
        return new UpdateStatusRequest(8, testAttemptIDCurrent, isComplete, pauseTimeLeft,
                token, quizTimeLeft, userSessionDetail.getUserSessionDetailID());
    }

    /**
     * Prepare sync quiz status request.
     */
    private SyncStatusRequest prepareSyncStatusRequest() {
        String token = (String) SharedPrefsUtils.getSavedDataFromPref(getApplication(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        // Apart from the token and the constant, every value comes from userSessionDetail, so
        // setUserSessionDetail must hold the current session before syncQuizStatus or the start-up
        // calls run.
        return new SyncStatusRequest(1, userSessionDetail.getAssessmentBatchID(),
                userSessionDetail.getBookmarkID(), userSessionDetail.getDateModified(), userSessionDetail.getEndTime(),
                userSessionDetail.getIsCompleted(), userSessionDetail.getPercentComplete(),
                userSessionDetail.getResourceInstanceID(), userSessionDetail.getResourceTypeID(), token,
                userSessionDetail.getStartTime(), userSessionDetail.getTestAttemptID(), userSessionDetail.getUserID(),
                userSessionDetail.getUserSessionDetailID());
    }

    /**
     * Runs when the owning screen is finished for good; clearSavedData then cancels the timers so
     * none of them fires afterwards.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        clearSavedData();
    }
}
