/*
 * Dagger factory for QuizViewModel. Each get() call resolves a QuizRepository and the Application
 * from their providers and builds a new view model. create() only wraps the providers.
 * newQuizViewModel builds the view model from values that are already resolved, with no providers
 * involved.
 */
package com.valvora.ati.fr2.ui.quiz;

import android.app.Application;

import com.valvora.ati.fr2.repository.QuizRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QuizViewModel_Factory implements Factory<QuizViewModel> {
  private final Provider<QuizRepository> quizRepositoryProvider;

  private final Provider<Application> applicationProvider;

  public QuizViewModel_Factory(Provider<QuizRepository> quizRepositoryProvider,
      Provider<Application> applicationProvider) {
    this.quizRepositoryProvider = quizRepositoryProvider;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public QuizViewModel get() {
    return new QuizViewModel(quizRepositoryProvider.get(), applicationProvider.get());
  }

  public static QuizViewModel_Factory create(Provider<QuizRepository> quizRepositoryProvider,
      Provider<Application> applicationProvider) {
    return new QuizViewModel_Factory(quizRepositoryProvider, applicationProvider);
  }

  public static QuizViewModel newQuizViewModel(QuizRepository quizRepository,
      Application application) {
    return new QuizViewModel(quizRepository, application);
  }
}
