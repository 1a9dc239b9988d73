/*
 * Dagger members injector that sets QuizResultsFragment's viewModelFactory field. Every
 * injectMembers call takes a value from the provider, so whether the factory is shared is decided
 * by the provider's binding, not here. The static setter writes the field directly, which needs
 * the field to be non-private and in the same package.
 */
package com.valvora.ati.fr2.ui.quiz;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QuizResultsFragment_MembersInjector implements MembersInjector<QuizResultsFragment> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public QuizResultsFragment_MembersInjector(Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<QuizResultsFragment> create(Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new QuizResultsFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(QuizResultsFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(QuizResultsFragment instance,
      ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
