/*
 * Sets a ForgotPasswordFragment's view-model factory from a provider. injectMembers asks the
 * provider for one factory on each call and passes it to the static injectViewModelFactory, which
 * can also be called directly with a factory already in hand.
 */
package com.valvora.ati.fr2.ui.login;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger writes the field directly, so viewModelFactory in ForgotPasswordFragment must stay non-private.
 */
public final class ForgotPasswordFragment_MembersInjector implements MembersInjector<ForgotPasswordFragment> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public ForgotPasswordFragment_MembersInjector(Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ForgotPasswordFragment> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new ForgotPasswordFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ForgotPasswordFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ForgotPasswordFragment instance,
      ProjectViewModelFactory viewModelFactory) {
    // Overwrites any factory the instance already holds, and stores a null factory as is.
    instance.viewModelFactory = viewModelFactory;
  }
}
