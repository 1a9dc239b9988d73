/*
 * Dagger factory that builds ResultsViewModel from a repository provider and an application
 * provider, so injection can reach the view model's package-private constructor from within the
 * same package.
 */
package com.valvora.ati.fr2.ui.results;

import android.app.Application;

import com.valvora.ati.fr2.repository.ResultsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ResultsViewModel_Factory implements Factory<ResultsViewModel> {
  private final Provider<ResultsRepository> resultsRepositoryProvider;

  private final Provider<Application> applicationProvider;

  public ResultsViewModel_Factory(
      Provider<ResultsRepository> resultsRepositoryProvider,
      Provider<Application> applicationProvider) {
    this.resultsRepositoryProvider = resultsRepositoryProvider;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public ResultsViewModel get() {
    // Each call asks both providers again and returns a new view model; whether the repository and
    // application are shared instances depends on how those providers are scoped.
    return new ResultsViewModel(resultsRepositoryProvider.get(), applicationProvider.get());
  }

  public static ResultsViewModel_Factory create(
      Provider<ResultsRepository> resultsRepositoryProvider,
      Provider<Application> applicationProvider) {
    return new ResultsViewModel_Factory(resultsRepositoryProvider, applicationProvider);
  }

  public static ResultsViewModel newResultsViewModel(ResultsRepository resultsRepository,
      Application application) {
    // Builds the view model directly from ready instances, without going through any provider.
    return new ResultsViewModel(resultsRepository, application);
  }
}
