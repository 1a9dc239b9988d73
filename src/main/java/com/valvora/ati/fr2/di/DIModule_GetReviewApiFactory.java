/*
 * Wraps DIModule.getReviewApi as a Dagger Factory. Every get() takes a Retrofit from the provider
 * and has the module create a ReviewApi again, so this class holds no instance. A null from the
 * module becomes a NullPointerException carrying the message. create pairs a module with a
 * provider, and the static proxy makes the same checked call when the caller already has a
 * Retrofit.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.data.remote.ReviewApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DIModule_GetReviewApiFactory implements Factory<ReviewApi> {
  private final DIModule module;

  private final Provider<Retrofit> retrofitProvider;

  public DIModule_GetReviewApiFactory(DIModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ReviewApi get() {
    return Preconditions.checkNotNull(module.getReviewApi(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_GetReviewApiFactory create(DIModule module,
      Provider<Retrofit> retrofitProvider) {
    return new DIModule_GetReviewApiFactory(module, retrofitProvider);
  }

  public static ReviewApi proxyGetReviewApi(DIModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.getReviewApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
