/*
 * Wraps DIModule.getAssessmentListApi as a Dagger Factory. Each get() takes a Retrofit from the
 * provider and asks the module for the API again, so the factory caches nothing itself. A null
 * from the module becomes a NullPointerException carrying the message. create builds the factory
 * from a module and a provider, and the static proxy makes the same checked call when a Retrofit
 * is already in hand.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.data.remote.AssessmentsListApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DIModule_GetAssessmentListApiFactory implements Factory<AssessmentsListApi> {
  private final DIModule module;

  private final Provider<Retrofit> retrofitProvider;

  public DIModule_GetAssessmentListApiFactory(DIModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AssessmentsListApi get() {
    return Preconditions.checkNotNull(
        module.getAssessmentListApi(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_GetAssessmentListApiFactory create(DIModule module,
      Provider<Retrofit> retrofitProvider) {
    return new DIModule_GetAssessmentListApiFactory(module, retrofitProvider);
  }

  public static AssessmentsListApi proxyGetAssessmentListApi(DIModule instance,
      Retrofit retrofit) {
    return Preconditions.checkNotNull(
        instance.getAssessmentListApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
