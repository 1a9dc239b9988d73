/*
 * Wraps DIModule.getForgotCredsApi as a Dagger Factory. Each get() pulls a Retrofit from the
 * provider and has the module create the ForgotCredsApi again; nothing is cached here. A null from
 * the module turns into a NullPointerException carrying the message. create only pairs a module
 * with a provider, and the static proxy runs the same checked call on a Retrofit passed directly.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.data.remote.ForgotCredsApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DIModule_GetForgotCredsApiFactory implements Factory<ForgotCredsApi> {
  private final DIModule module;

  private final Provider<Retrofit> retrofitProvider;

  public DIModule_GetForgotCredsApiFactory(DIModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ForgotCredsApi get() {
    return Preconditions.checkNotNull(module.getForgotCredsApi(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_GetForgotCredsApiFactory create(DIModule module,
      Provider<Retrofit> retrofitProvider) {
    return new DIModule_GetForgotCredsApiFactory(module, retrofitProvider);
  }

  public static ForgotCredsApi proxyGetForgotCredsApi(DIModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.getForgotCredsApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
