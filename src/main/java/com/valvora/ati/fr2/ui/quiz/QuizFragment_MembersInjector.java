/*
 * Applies the same pattern to QuizFragment: each injectMembers call gets a ProjectViewModelFactory
 * from the provider and writes it into the fragment's package-visible viewModelFactory field.
 */
package com.valvora.ati.fr2.ui.quiz;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QuizFragment_MembersInjector implements MembersInjector<QuizFragment> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public QuizFragment_MembersInjector(Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<QuizFragment> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new QuizFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(QuizFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * Can be used directly with a ready factory; the assignment takes the value as given, null
   * included.
   */
  public static void injectViewModelFactory(QuizFragment instance,
      ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
