/*
 * Wraps DIModule.getResultsApi as a Dagger Factory. Each get() pulls a Retrofit from the provider
 * and asks the module for a ResultsApi again, so nothing is cached in this class. A null from the
 * module is turned into a NullPointerException carrying the message. create joins a module to a
 * provider, and the static proxy does the same checked call on a Retrofit passed directly.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.data.remote.ResultsApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DIModule_GetResultsApiFactory implements Factory<ResultsApi> {
  private final DIModule module;

  private final Provider<Retrofit> retrofitProvider;

  public DIModule_GetResultsApiFactory(DIModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ResultsApi get() {
    return Preconditions.checkNotNull(module.getResultsApi(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_GetResultsApiFactory create(DIModule module,
      Provider<Retrofit> retrofitProvider) {
    return new DIModule_GetResultsApiFactory(module, retrofitProvider);
  }

  public static ResultsApi proxyGetResultsApi(DIModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.getResultsApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
