/*
 * Wraps DIModule.getQuizApi as a Dagger Factory. Each get() takes a Retrofit from the provider and
 * has the module create a QuizApi again, so this class keeps no instance of its own. A null from
 * the module becomes a NullPointerException with the message. create pairs a module with a
 * provider, and the static proxy makes the same checked call on a given Retrofit.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.data.remote.QuizApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DIModule_GetQuizApiFactory implements Factory<QuizApi> {
  private final DIModule module;

  private final Provider<Retrofit> retrofitProvider;

  public DIModule_GetQuizApiFactory(DIModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public QuizApi get() {
    return Preconditions.checkNotNull(module.getQuizApi(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_GetQuizApiFactory create(DIModule module,
      Provider<Retrofit> retrofitProvider) {
    return new DIModule_GetQuizApiFactory(module, retrofitProvider);
  }

  public static QuizApi proxyGetQuizApi(DIModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.getQuizApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
