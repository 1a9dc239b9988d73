/*
 * Builds the Retrofit instance for the graph: get() fetches a Gson and an OkHttpClient from their
 * providers and hands both to the module's provideRetrofit, throwing a NullPointerException if the
 * module returns null. In DaggerDIComponent this factory sits behind DoubleCheck, so get() runs
 * once and the six API providers built there share the resulting Retrofit.
 */
package com.valvora.ati.fr2.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DIModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final DIModule module;

  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  public DIModule_ProvideRetrofitFactory(DIModule module, Provider<Gson> gsonProvider,
      Provider<OkHttpClient> httpClientProvider) {
    this.module = module;
    this.gsonProvider = gsonProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public Retrofit get() {
    // Gson is fetched before the client, matching the parameter order of provideRetrofit.
    return Preconditions.checkNotNull(module.provideRetrofit(gsonProvider.get(), httpClientProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_ProvideRetrofitFactory create(DIModule module,
      Provider<Gson> gsonProvider, Provider<OkHttpClient> httpClientProvider) {
    return new DIModule_ProvideRetrofitFactory(module, gsonProvider, httpClientProvider);
  }

  /**
   * Same construction and null check as get(), for callers that already hold the Gson and client
   * instead of providers.
   */
  public static Retrofit proxyProvideRetrofit(DIModule instance, Gson gson, OkHttpClient client) {
    return Preconditions.checkNotNull(instance.provideRetrofit(gson, client), "Cannot return null from a non-@Nullable @Provides method");
  }
}
