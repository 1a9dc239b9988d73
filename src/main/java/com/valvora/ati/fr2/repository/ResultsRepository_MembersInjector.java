/*
 * Fills the two @Inject fields of a ResultsRepository from providers. The constructor or create
 * stores one provider per dependency, and injectMembers asks each provider for a value and passes
 * it to the matching static setter. The setters assign the package-private fields directly, which
 * is why this class sits in the repository's package.
 */
package com.valvora.ati.fr2.repository;

import com.valvora.ati.fr2.data.dao.ResultsDao;
import com.valvora.ati.fr2.data.remote.ResultsApi;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ResultsRepository_MembersInjector implements MembersInjector<ResultsRepository> {
  private final Provider<ResultsApi> resultsApiProvider;

  private final Provider<ResultsDao> resultsDaoProvider;

  public ResultsRepository_MembersInjector(Provider<ResultsApi> resultsApiProvider,
      Provider<ResultsDao> resultsDaoProvider) {
    this.resultsApiProvider = resultsApiProvider;
    this.resultsDaoProvider = resultsDaoProvider;
  }

  public static MembersInjector<ResultsRepository> create(
      Provider<ResultsApi> resultsApiProvider, Provider<ResultsDao> resultsDaoProvider) {
    return new ResultsRepository_MembersInjector(resultsApiProvider, resultsDaoProvider);
  }

  @Override
  public void injectMembers(ResultsRepository instance) {
    // Each provider is asked once per injectMembers call, the api before the dao; whether that
    // yields a new or a shared instance depends on the provider's binding.
    injectResultsApi(instance, resultsApiProvider.get());
    injectResultsDao(instance, resultsDaoProvider.get());
  }

  public static void injectResultsApi(ResultsRepository instance, ResultsApi resultsApi) {
    instance.resultsApi = resultsApi;
  }

  public static void injectResultsDao(ResultsRepository instance, ResultsDao resultsDao) {
    instance.resultsDao = resultsDao;
  }
}
