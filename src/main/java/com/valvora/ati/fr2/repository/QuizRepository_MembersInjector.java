/*
 * Assigns QuizRepository's package-private quizApi from a Provider when the repository's
 * constructor asks the DI component to inject it. The static injectQuizApi setter can also assign
 * the field directly.
 */
package com.valvora.ati.fr2.repository;

import com.valvora.ati.fr2.data.remote.QuizApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QuizRepository_MembersInjector implements MembersInjector<QuizRepository> {
  private final Provider<QuizApi> quizApiProvider;

  public QuizRepository_MembersInjector(Provider<QuizApi> quizApiProvider) {
    this.quizApiProvider = quizApiProvider;
  }

  public static MembersInjector<QuizRepository> create(Provider<QuizApi> quizApiProvider) {
    return new QuizRepository_MembersInjector(quizApiProvider);
  }

  @Override
  public void injectMembers(QuizRepository instance) {
    // The provider is asked once per injection, and its value is written straight into the field.
    injectQuizApi(instance, quizApiProvider.get());
  }

  public static void injectQuizApi(QuizRepository instance, QuizApi quizApi) {
    instance.quizApi = quizApi;
  }
}
