/*
 * Assigns LoginRepository's two API fields from their Providers when the repository's constructor
 * asks the DI component to inject it. injectMembers sets loginApi first, then forgotCredsApi. The
 * static setters can assign either field on its own because they share the repository's package.
 */
package com.valvora.ati.fr2.repository;

import com.valvora.ati.fr2.data.remote.ForgotCredsApi;
import com.valvora.ati.fr2.data.remote.LoginApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginRepository_MembersInjector implements MembersInjector<LoginRepository> {
  /**
   * Each provider is asked for a value only inside injectMembers, never at construction.
   */
  private final Provider<LoginApi> loginApiProvider;

  private final Provider<ForgotCredsApi> forgotCredsApiProvider;

  public LoginRepository_MembersInjector(Provider<LoginApi> loginApiProvider,
      Provider<ForgotCredsApi> forgotCredsApiProvider) {
    this.loginApiProvider = loginApiProvider;
    this.forgotCredsApiProvider = forgotCredsApiProvider;
  }

  public static MembersInjector<LoginRepository> create(Provider<LoginApi> loginApiProvider,
      Provider<ForgotCredsApi> forgotCredsApiProvider) {
    return new LoginRepository_MembersInjector(loginApiProvider, forgotCredsApiProvider);
  }

  @Override
  public void injectMembers(LoginRepository instance) {
    injectLoginApi(instance, loginApiProvider.get());
    injectForgotCredsApi(instance, forgotCredsApiProvider.get());
  }

  public static void injectLoginApi(LoginRepository instance, LoginApi loginApi) {
    instance.loginApi = loginApi;
  }

  public static void injectForgotCredsApi(LoginRepository instance, ForgotCredsApi forgotCredsApi) {
    instance.forgotCredsApi = forgotCredsApi;
  }
}
