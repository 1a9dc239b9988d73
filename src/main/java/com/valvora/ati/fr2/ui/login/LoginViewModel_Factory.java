/*
 * Dagger factory that builds LoginViewModel from a provided LoginRepository; create wraps a
 * repository provider in a new factory.
 */
package com.valvora.ati.fr2.ui.login;

import com.valvora.ati.fr2.repository.LoginRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds LoginViewModel from a LoginRepository. Each get() constructs a new instance.
 */
public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<LoginRepository> loginRepositoryProvider;

  public LoginViewModel_Factory(Provider<LoginRepository> loginRepositoryProvider) {
    this.loginRepositoryProvider = loginRepositoryProvider;
  }

  @Override
  public LoginViewModel get() {
    // The repository is requested from the provider on every call; whether the same object returns
    // depends on its binding.
    return new LoginViewModel(loginRepositoryProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<LoginRepository> loginRepositoryProvider) {
    return new LoginViewModel_Factory(loginRepositoryProvider);
  }
}
