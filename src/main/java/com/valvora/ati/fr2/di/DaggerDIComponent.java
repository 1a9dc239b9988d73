/*
 * Wires the app's object graph. A Builder takes one DIModule, and the constructor runs initialize,
 * which chains providers from Gson and OkHttpClient through Retrofit to the remote API interfaces,
 * from the application through AppDatabase to the two DAOs, and from repositories to five
 * ViewModel factories gathered into a map keyed by ViewModel class. That map feeds a single
 * ProjectViewModelFactory, which the activity and fragment inject methods that do work hand over;
 * the repository inject methods instead fill API and DAO fields. DoubleCheck-wrapped providers
 * create their value on the first get() and return it afterwards, so the graph shares one
 * Retrofit, one database and one ViewModel factory. Several inject overloads leave their argument
 * untouched.
 */
package com.valvora.ati.fr2.di;

import android.app.Application;

import androidx.lifecycle.ViewModel;

import com.valvora.ati.fr2.data.dao.ResultsDao;
import com.valvora.ati.fr2.data.dao.ReviewDao;
import com.valvora.ati.fr2.data.remote.AssessmentsListApi;
import com.valvora.ati.fr2.data.remote.ForgotCredsApi;
import com.valvora.ati.fr2.data.remote.LoginApi;
import com.valvora.ati.fr2.data.remote.QuizApi;
import com.valvora.ati.fr2.data.remote.ResultsApi;
import com.valvora.ati.fr2.data.remote.ReviewApi;
import com.valvora.ati.fr2.database.AppDatabase;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory_Factory;
import com.valvora.ati.fr2.repository.FocusReviewRepository;
import com.valvora.ati.fr2.repository.FocusReviewRepository_MembersInjector;
import com.valvora.ati.fr2.repository.LoginRepository;
import com.valvora.ati.fr2.repository.LoginRepository_MembersInjector;
import com.valvora.ati.fr2.repository.QuizRepository;
import com.valvora.ati.fr2.repository.QuizRepository_MembersInjector;
import com.valvora.ati.fr2.repository.ResultsRepository;
import com.valvora.ati.fr2.repository.ResultsRepository_MembersInjector;
import com.valvora.ati.fr2.repository.ReviewRepository;
import com.valvora.ati.fr2.repository.ReviewRepository_MembersInjector;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewFragment;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewFragment_MembersInjector;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity_MembersInjector;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewViewModel;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewViewModel_Factory;
import com.valvora.ati.fr2.ui.home.HomeFragment;
import com.valvora.ati.fr2.ui.home.HomeFragment_MembersInjector;
import com.valvora.ati.fr2.ui.login.ForgotPasswordFragment;
import com.valvora.ati.fr2.ui.login.ForgotPasswordFragment_MembersInjector;
import com.valvora.ati.fr2.ui.login.ForgotUserNameFragment;
import com.valvora.ati.fr2.ui.login.ForgotUserNameFragment_MembersInjector;
import com.valvora.ati.fr2.ui.login.LoginActivity;
import com.valvora.ati.fr2.ui.login.LoginActivity_MembersInjector;
import com.valvora.ati.fr2.ui.login.LoginViewModel;
import com.valvora.ati.fr2.ui.login.LoginViewModel_Factory;
import com.valvora.ati.fr2.ui.quiz.PostStudyQuizFragment;
import com.valvora.ati.fr2.ui.quiz.QuizEngineActivity;
import com.valvora.ati.fr2.ui.quiz.QuizEngineActivity_MembersInjector;
import com.valvora.ati.fr2.ui.quiz.QuizFragment;
import com.valvora.ati.fr2.ui.quiz.QuizFragment_MembersInjector;
import com.valvora.ati.fr2.ui.quiz.QuizResultsFragment;
import com.valvora.ati.fr2.ui.quiz.QuizResultsFragment_MembersInjector;
import com.valvora.ati.fr2.ui.quiz.QuizViewModel;
import com.valvora.ati.fr2.ui.quiz.QuizViewModel_Factory;
import com.valvora.ati.fr2.ui.results.ResultsFragment;
import com.valvora.ati.fr2.ui.results.ResultsFragment_MembersInjector;
import com.valvora.ati.fr2.ui.results.ResultsViewModel;
import com.valvora.ati.fr2.ui.results.ResultsViewModel_Factory;
import com.valvora.ati.fr2.ui.review.AssessmentReviewFragment;
import com.valvora.ati.fr2.ui.review.PostStudyQuizReviewFragment;
import com.valvora.ati.fr2.ui.review.ReviewFragment;
import com.valvora.ati.fr2.ui.review.ReviewFragment_MembersInjector;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity_MembersInjector;
import com.valvora.ati.fr2.ui.review.ReviewViewModel;
import com.valvora.ati.fr2.ui.review.ReviewViewModel_Factory;
import com.valvora.ati.fr2.ui.review.contents.ContentsFragment;
import com.valvora.ati.fr2.ui.review.contents.ContentsFragment_MembersInjector;
import com.valvora.ati.fr2.ui.review.videos.VideoPlayerActivity;
import com.valvora.ati.fr2.ui.review.videos.VideoPlayerActivity_MembersInjector;
import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerDIComponent implements DIComponent {
  private Provider<Gson> provideGsonProvider;

  private Provider<OkHttpClient> providesOkHttpClientProvider;

  /**
   * Shared by every remote API provider below; it must exist before any of them is created.
   */
  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<QuizApi> getQuizApiProvider;

  private Provider<AssessmentsListApi> getAssessmentListApiProvider;

  private Provider<LoginApi> getLoginApiProvider;

  private Provider<ForgotCredsApi> getForgotCredsApiProvider;

  private Provider<ResultsApi> getResultsApiProvider;

  /**
   * Application object from the module; the database and four of the five ViewModel factories read
   * from it, LoginViewModel being the exception.
   */
  private Provider<Application> providesAppContextProvider;

  /**
   * One AppDatabase for the whole component; both DAO providers draw from it.
   */
  private Provider<AppDatabase> provideAppDatabaseProvider;

  private Provider<ResultsDao> provideResultsDaoProvider;

  private Provider<ReviewApi> getReviewApiProvider;

  private Provider<ReviewDao> provideReviewsDaoProvider;

  /**
   * The repository providers get no API or DAO providers of their own; those fields are set only
   * when the matching inject overload is called on a repository.
   */
  private Provider<QuizRepository> getQuizRepositoryProvider;

  /**
   * Kept as the bare factory type, not wrapped in DoubleCheck, so the component caches no
   * QuizViewModel; the other ViewModel factory fields follow the same pattern.
   */
  private QuizViewModel_Factory quizViewModelProvider;

  private Provider<FocusReviewRepository> getFocusReviewRepositoryProvider;

  private FocusedReviewViewModel_Factory focusedReviewViewModelProvider;

  private Provider<LoginRepository> getLoginRepositoryProvider;

  private LoginViewModel_Factory loginViewModelProvider;

  private Provider<ResultsRepository> getResultsRepositoryProvider;

  private ResultsViewModel_Factory resultsViewModelProvider;

  private Provider<ReviewRepository> getReviewRepositoryProvider;

  private ReviewViewModel_Factory reviewViewModelProvider;

  /**
   * Map from ViewModel class to the provider that makes it; ProjectViewModelFactory receives this
   * map.
   */
  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> mapOfClassOfAndProviderOfViewModelProvider;

  private Provider<ProjectViewModelFactory> projectViewModelFactoryProvider;

  /**
   * Reachable only through Builder.build, which has already checked that a DIModule is set, so
   * initialize can read builder.dIModule freely.
   */
  private DaggerDIComponent(Builder builder) {
    initialize(builder);

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider field is passed as an argument to later lines, so it must be
   * assigned before any line that uses it. Moving, for example, the Retrofit line below the API
   * lines would hand those factories a null provider.
   */
  private void initialize(final Builder builder) {
    // DoubleCheck.provider wraps the factory so the first get() creates the Gson and later calls
    // return that same object.
    this.provideGsonProvider = DoubleCheck.provider(DIModule_ProvideGsonFactory.create(builder.dIModule));
    this.providesOkHttpClientProvider = DoubleCheck.provider(DIModule_ProvidesOkHttpClientFactory.create(builder.dIModule));
    // Retrofit depends on the Gson and OkHttpClient providers assigned just above; through
    // DoubleCheck it is built once and reused by each API provider that follows.
    this.provideRetrofitProvider = DoubleCheck.provider(DIModule_ProvideRetrofitFactory.create(builder.dIModule, provideGsonProvider, providesOkHttpClientProvider));
    this.getQuizApiProvider = DoubleCheck.provider(DIModule_GetQuizApiFactory.create(builder.dIModule, provideRetrofitProvider));
    this.getAssessmentListApiProvider = DoubleCheck.provider(DIModule_GetAssessmentListApiFactory.create(builder.dIModule, provideRetrofitProvider));
    this.getLoginApiProvider = DoubleCheck.provider(DIModule_GetLoginApiFactory.create(builder.dIModule, provideRetrofitProvider));
    this.getForgotCredsApiProvider = DoubleCheck.provider(DIModule_GetForgotCredsApiFactory.create(builder.dIModule, provideRetrofitProvider));
    this.getResultsApiProvider = DoubleCheck.provider(DIModule_GetResultsApiFactory.create(builder.dIModule, provideRetrofitProvider));
    // The database chain starts here: application, then AppDatabase, then each DAO, each step
    // wrapped in DoubleCheck so repositories share one DAO of each kind.
    this.providesAppContextProvider = DoubleCheck.provider(DIModule_ProvidesAppContextFactory.create(builder.dIModule));
    this.provideAppDatabaseProvider = DoubleCheck.provider(DIModule_ProvideAppDatabaseFactory.create(builder.dIModule, providesAppContextProvider));
    this.provideResultsDaoProvider = DoubleCheck.provider(DIModule_ProvideResultsDaoFactory.create(builder.dIModule, provideAppDatabaseProvider));
    this.getReviewApiProvider = DoubleCheck.provider(DIModule_GetReviewApiFactory.create(builder.dIModule, provideRetrofitProvider));
    this.provideReviewsDaoProvider = DoubleCheck.provider(DIModule_ProvideReviewsDaoFactory.create(builder.dIModule, provideAppDatabaseProvider));
    // Repository providers are built from the module alone and cached by DoubleCheck.
    this.getQuizRepositoryProvider = DoubleCheck.provider(DIModule_GetQuizRepositoryFactory.create(builder.dIModule));
    // Each ViewModel factory receives its repository provider and, here, the application provider;
    // it is left unwrapped so this component caches no ViewModel.
    this.quizViewModelProvider = QuizViewModel_Factory.create(getQuizRepositoryProvider, providesAppContextProvider);
    this.getFocusReviewRepositoryProvider = DoubleCheck.provider(DIModule_GetFocusReviewRepositoryFactory.create(builder.dIModule));
    this.focusedReviewViewModelProvider = FocusedReviewViewModel_Factory.create(getFocusReviewRepositoryProvider, providesAppContextProvider);
    this.getLoginRepositoryProvider = DoubleCheck.provider(DIModule_GetLoginRepositoryFactory.create(builder.dIModule));
    // LoginViewModel takes only its repository, with no application provider.
    this.loginViewModelProvider = LoginViewModel_Factory.create(getLoginRepositoryProvider);
    this.getResultsRepositoryProvider = DoubleCheck.provider(DIModule_GetResultsRepositoryFactory.create(builder.dIModule));
    this.resultsViewModelProvider = ResultsViewModel_Factory.create(getResultsRepositoryProvider, providesAppContextProvider);
    this.getReviewRepositoryProvider = DoubleCheck.provider(DIModule_GetReviewRepositoryFactory.create(builder.dIModule));
    this.reviewViewModelProvider = ReviewViewModel_Factory.create(getReviewRepositoryProvider, providesAppContextProvider);
    // builder(5) sizes the map for the five entries put here, and the raw Provider casts let each
    // typed ViewModel factory fit the Provider<ViewModel> value type. A ViewModel class missing
    // from this chain has no entry, so ProjectViewModelFactory receives no provider for it.
    this.mapOfClassOfAndProviderOfViewModelProvider = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(5).put(QuizViewModel.class, ((Provider) quizViewModelProvider)).put(FocusedReviewViewModel.class, ((Provider) focusedReviewViewModelProvider)).put(LoginViewModel.class, ((Provider) loginViewModelProvider)).put(ResultsViewModel.class, ((Provider) resultsViewModelProvider)).put(ReviewViewModel.class, ((Provider) reviewViewModelProvider)).build();
    // The single ProjectViewModelFactory over the map; DoubleCheck makes every injected activity
    // and fragment share it.
    this.projectViewModelFactoryProvider = DoubleCheck.provider(ProjectViewModelFactory_Factory.create(mapOfClassOfAndProviderOfViewModelProvider));
  }

  /**
   * Delegates to a private helper that sets the repository's QuizApi field; the helper returns the
   * instance, which this void override discards.
   */
  @Override
  public void inject(QuizRepository quizRepository) {
    injectQuizRepository(quizRepository);
  }

  @Override
  public void inject(FocusReviewRepository focusReviewRepository) {
    injectFocusReviewRepository(focusReviewRepository);
  }

  @Override
  public void inject(LoginRepository loginRepository) {
    injectLoginRepository(loginRepository);
  }

  /**
   * Sets two fields, the results API and the results DAO, through the helper below.
   */
  @Override
  public void inject(ResultsRepository resultsRepository) {
    injectResultsRepository(resultsRepository);
  }

  @Override
  public void inject(ReviewRepository reviewRepository) {
    injectReviewRepository(reviewRepository);
  }

  /**
   * The activity and fragment overloads from here through ContentsFragment all receive the same
   * ProjectViewModelFactory and nothing else.
   */
  @Override
  public void inject(LoginActivity loginActivity) {
    injectLoginActivity(loginActivity);
  }

  @Override
  public void inject(QuizEngineActivity quizEngineActivity) {
    injectQuizEngineActivity(quizEngineActivity);
  }

  @Override
  public void inject(FocusedReviewOptionsActivity focusedReviewActivity) {
    injectFocusedReviewOptionsActivity(focusedReviewActivity);
  }

  @Override
  public void inject(ReviewOptionsActivity reviewOptionsActivity) {
    injectReviewOptionsActivity(reviewOptionsActivity);
  }

  @Override
  public void inject(VideoPlayerActivity videoPlayerActivity) {
    injectVideoPlayerActivity(videoPlayerActivity);
  }

  @Override
  public void inject(HomeFragment homeFragment) {
    injectHomeFragment(homeFragment);
  }

  @Override
  public void inject(ForgotUserNameFragment forgotUserNameFragment) {
    injectForgotUserNameFragment(forgotUserNameFragment);
  }

  @Override
  public void inject(ForgotPasswordFragment forgotPasswordFragment) {
    injectForgotPasswordFragment(forgotPasswordFragment);
  }

  @Override
  public void inject(FocusedReviewFragment focusedReviewFragment) {
    injectFocusedReviewFragment(focusedReviewFragment);
  }

  @Override
  public void inject(QuizFragment quizFragment) {
    injectQuizFragment(quizFragment);
  }

  @Override
  public void inject(QuizResultsFragment quizResultsFragment) {
    injectQuizResultsFragment(quizResultsFragment);
  }

  @Override
  public void inject(ResultsFragment resultsFragment) {
    injectResultsFragment(resultsFragment);
  }

  @Override
  public void inject(ReviewFragment reviewFragment) {
    injectReviewFragment(reviewFragment);
  }

  @Override
  public void inject(ContentsFragment contentsFragment) {
    injectContentsFragment(contentsFragment);
  }

  /**
   * The overloads from here through ReviewViewModel leave their argument untouched, so nothing is
   * set on those objects by this component.
   */
  @Override
  public void inject(FocusedReviewViewModel focusedReviewViewModel) {
    // do nothing
  }

  @Override
  public void inject(LoginViewModel loginViewModel) {
    // do nothing
  }

  @Override
  public void inject(PostStudyQuizFragment postStudyQuizFragment) {
    // do nothing
  }

  @Override
  public void inject(QuizViewModel quizViewModel) {
    // do nothing
  }

  @Override
  public void inject(ResultsViewModel resultsViewModel) {
    // do nothing
  }

  @Override
  public void inject(AssessmentReviewFragment assessmentReviewFragment) {
    // do nothing
  }

  @Override
  public void inject(PostStudyQuizReviewFragment postStudyQuizReviewFragment) {
    // do nothing
  }

  @Override
  public void inject(ReviewViewModel reviewViewModel) {
    // do nothing
  }

  /**
   * getQuizApiProvider returns the cached API, so every QuizRepository passed in gets the same
   * instance.
   */
  private QuizRepository injectQuizRepository(QuizRepository instance) {
    QuizRepository_MembersInjector.injectQuizApi(instance, getQuizApiProvider.get());
    return instance;
  }

  private FocusReviewRepository injectFocusReviewRepository(FocusReviewRepository instance) {
    FocusReviewRepository_MembersInjector.injectAssessmentsListApi(instance, getAssessmentListApiProvider.get());
    return instance;
  }

  /**
   * A login repository needs two APIs, the login API first, then the one for recovering
   * credentials.
   */
  private LoginRepository injectLoginRepository(LoginRepository instance) {
    LoginRepository_MembersInjector.injectLoginApi(instance, getLoginApiProvider.get());
    LoginRepository_MembersInjector.injectForgotCredsApi(instance, getForgotCredsApiProvider.get());
    return instance;
  }

  /**
   * The API is set before the DAO; both come from DoubleCheck providers, so repeated calls hand
   * over the same objects.
   */
  private ResultsRepository injectResultsRepository(ResultsRepository instance) {
    ResultsRepository_MembersInjector.injectResultsApi(instance, getResultsApiProvider.get());
    ResultsRepository_MembersInjector.injectResultsDao(instance, provideResultsDaoProvider.get());
    return instance;
  }

  /**
   * Same two-step pattern as the results repository, with the review API and the DAO from the
   * shared database.
   */
  private ReviewRepository injectReviewRepository(ReviewRepository instance) {
    ReviewRepository_MembersInjector.injectReviewApi(instance, getReviewApiProvider.get());
    ReviewRepository_MembersInjector.injectReviewDao(instance, provideReviewsDaoProvider.get());
    return instance;
  }

  /**
   * The activities and fragments below each receive the one shared ProjectViewModelFactory through
   * their generated members injector.
   */
  private LoginActivity injectLoginActivity(LoginActivity instance) {
    LoginActivity_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private QuizEngineActivity injectQuizEngineActivity(QuizEngineActivity instance) {
    QuizEngineActivity_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private FocusedReviewOptionsActivity injectFocusedReviewOptionsActivity(FocusedReviewOptionsActivity instance) {
    FocusedReviewOptionsActivity_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private ReviewOptionsActivity injectReviewOptionsActivity(ReviewOptionsActivity instance) {
    ReviewOptionsActivity_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private VideoPlayerActivity injectVideoPlayerActivity(VideoPlayerActivity instance) {
    VideoPlayerActivity_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private HomeFragment injectHomeFragment(HomeFragment instance) {
    HomeFragment_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private ForgotUserNameFragment injectForgotUserNameFragment(ForgotUserNameFragment instance) {
    ForgotUserNameFragment_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private ForgotPasswordFragment injectForgotPasswordFragment(ForgotPasswordFragment instance) {
    ForgotPasswordFragment_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private FocusedReviewFragment injectFocusedReviewFragment(FocusedReviewFragment instance) {
    FocusedReviewFragment_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private QuizFragment injectQuizFragment(QuizFragment instance) {
    QuizFragment_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private QuizResultsFragment injectQuizResultsFragment(QuizResultsFragment instance) {
    QuizResultsFragment_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private ResultsFragment injectResultsFragment(ResultsFragment instance) {
    ResultsFragment_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private ReviewFragment injectReviewFragment(ReviewFragment instance) {
    ReviewFragment_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  private ContentsFragment injectContentsFragment(ContentsFragment instance) {
    ContentsFragment_MembersInjector.injectViewModelFactory(instance, projectViewModelFactoryProvider.get());
    return instance;
  }

  /**
   * Holds the one required module; no provider is created until build succeeds.
   */
  public static final class Builder {
    private DIModule dIModule;

    private Builder() {
    }

    public DIComponent build() {
      // build fails with IllegalStateException when the module setter was never called, naming the
      // module class in the message.
      if (dIModule == null) {
        throw new IllegalStateException(DIModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerDIComponent(this);
    }

    public Builder dIModule(DIModule dIModule) {
      // A null module is rejected here with a NullPointerException, so build's own check only
      // catches the case where this setter was never called; a second call replaces the stored
      // module.
      this.dIModule = Preconditions.checkNotNull(dIModule);
      return this;
    }
  }
}
