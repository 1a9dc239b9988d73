/*
 * Dagger members injector that sets ResultsFragment's viewModelFactory field. Each injectMembers
 * call takes a value from the provider, so whether the factory is shared depends on the provider's
 * binding. The static setter writes the field directly, which is why that field is package-visible
 * rather than private.
 */
package com.valvora.ati.fr2.ui.results;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ResultsFragment_MembersInjector implements MembersInjector<ResultsFragment> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public ResultsFragment_MembersInjector(Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ResultsFragment> create(Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new ResultsFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ResultsFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ResultsFragment instance,
      ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
