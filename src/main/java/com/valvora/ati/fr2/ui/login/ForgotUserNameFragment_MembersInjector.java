/*
 * Hands a ProjectViewModelFactory to a ForgotUserNameFragment: injectMembers asks the provider
 * given at construction for a factory, then passes it to the static injectViewModelFactory, which
 * stores it in the fragment.
 */
package com.valvora.ati.fr2.ui.login;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger writes the field directly, so viewModelFactory in ForgotUserNameFragment must stay non-private.
 */
public final class ForgotUserNameFragment_MembersInjector implements MembersInjector<ForgotUserNameFragment> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public ForgotUserNameFragment_MembersInjector(Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ForgotUserNameFragment> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new ForgotUserNameFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ForgotUserNameFragment instance) {
    // The provider is asked again on every call, so each injected fragment gets whatever the
    // provider returns at that moment.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * Static, so a factory already in hand can be set without any provider.
   */
  public static void injectViewModelFactory(ForgotUserNameFragment instance,
      ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
