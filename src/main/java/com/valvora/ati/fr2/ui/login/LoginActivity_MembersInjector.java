/*
 * Fills LoginActivity's package-private viewModelFactory field. injectMembers fetches a
 * ProjectViewModelFactory from the provider and writes it in, ready for handleLogin to use.
 */
package com.valvora.ati.fr2.ui.login;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public LoginActivity_MembersInjector(Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<LoginActivity> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new LoginActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(LoginActivity instance) {
    // get() is called once per injection. Whether each call returns the same factory depends on
    // the provider's binding.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(
      LoginActivity instance, ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
