/*
 * Injects QuizEngineActivity by assigning a ProjectViewModelFactory taken from the provider
 * straight into its package-visible viewModelFactory field; injectMembers asks the provider afresh
 * on each call.
 */
package com.valvora.ati.fr2.ui.quiz;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QuizEngineActivity_MembersInjector implements MembersInjector<QuizEngineActivity> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public QuizEngineActivity_MembersInjector(Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<QuizEngineActivity> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new QuizEngineActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(QuizEngineActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * Static, so a caller already holding a factory can set the field without a provider; nothing is
   * checked, so a null factory is stored as is.
   */
  public static void injectViewModelFactory(QuizEngineActivity instance,
      ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
