/*
 * Declares the Dagger component for the app, built from DIModule and ViewModelModule. Each inject
 * method takes an instance that already exists and fills in its @Inject-annotated fields and
 * methods from those modules' bindings, without creating the object. Because the component is
 * @Singleton, each @Singleton binding is built once per component instance, so all callers must
 * share one component to share the same Retrofit, database and repositories.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.repository.FocusReviewRepository;
import com.valvora.ati.fr2.repository.LoginRepository;
import com.valvora.ati.fr2.repository.QuizRepository;
import com.valvora.ati.fr2.repository.ResultsRepository;
import com.valvora.ati.fr2.repository.ReviewRepository;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewFragment;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewViewModel;
import com.valvora.ati.fr2.ui.home.HomeFragment;
import com.valvora.ati.fr2.ui.login.ForgotPasswordFragment;
import com.valvora.ati.fr2.ui.login.ForgotUserNameFragment;
import com.valvora.ati.fr2.ui.login.LoginActivity;
import com.valvora.ati.fr2.ui.login.LoginViewModel;
import com.valvora.ati.fr2.ui.quiz.PostStudyQuizFragment;
import com.valvora.ati.fr2.ui.quiz.QuizEngineActivity;
import com.valvora.ati.fr2.ui.quiz.QuizFragment;
import com.valvora.ati.fr2.ui.quiz.QuizResultsFragment;
import com.valvora.ati.fr2.ui.quiz.QuizViewModel;
import com.valvora.ati.fr2.ui.results.ResultsFragment;
import com.valvora.ati.fr2.ui.results.ResultsViewModel;
import com.valvora.ati.fr2.ui.review.AssessmentReviewFragment;
import com.valvora.ati.fr2.ui.review.PostStudyQuizReviewFragment;
import com.valvora.ati.fr2.ui.review.ReviewFragment;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;
import com.valvora.ati.fr2.ui.review.ReviewViewModel;
import com.valvora.ati.fr2.ui.review.contents.ContentsFragment;
import com.valvora.ati.fr2.ui.review.videos.VideoPlayerActivity;

import dagger.Component;

import javax.inject.Singleton;

/**
 * DIModule has only a constructor that takes the FRApp, so Dagger cannot create it itself: the
 * component builder must be handed a DIModule instance before build(), or build() fails.
 */
@Component(modules = {DIModule.class, ViewModelModule.class})
@Singleton
public interface DIComponent {

    // DIModule creates the repositories with their no-argument constructors, so their injected
    // members stay unset until one of these methods is called with the repository instance.
    void inject(FocusReviewRepository focusReviewRepository);

    void inject(LoginRepository loginRepository);

    void inject(QuizRepository quizRepository);

    void inject(ResultsRepository resultsRepository);

    void inject(ReviewRepository reviewRepository);

    // Members injection follows the declared parameter type: a subclass instance passed here gets
    // only the members declared on this type and its supertypes, not those the subclass adds.
    void inject(FocusedReviewFragment focusedReviewFragment);

    void inject(FocusedReviewOptionsActivity focusedReviewOptionsActivity);

    void inject(FocusedReviewViewModel focusedReviewViewModel);

    void inject (HomeFragment homeFragment);

    void inject (ForgotPasswordFragment forgotPasswordFragment);

    void inject (ForgotUserNameFragment forgotUserNameFragment);

    void inject (LoginActivity loginActivity);

    void inject (LoginViewModel loginViewModel);

    void inject(PostStudyQuizFragment postStudyQuizFragment);

    void inject(QuizEngineActivity quizEngineActivity);

    void inject (QuizFragment quizFragment);

    void inject (QuizResultsFragment quizResultsFragment);

    void inject(QuizViewModel quizViewModel);

    void inject (ResultsFragment resultsFragment);

    void inject (ResultsViewModel resultsViewModel);

    void inject (AssessmentReviewFragment assessmentReviewFragment);

    void inject (PostStudyQuizReviewFragment postStudyQuizReviewFragment);

    void inject (ReviewFragment reviewFragment);

    void inject (ReviewOptionsActivity reviewOptionsActivity);

    void inject (ReviewViewModel reviewViewModel);

    void inject(ContentsFragment contentsFragment);

    void inject(VideoPlayerActivity videoPlayerActivity);

}
