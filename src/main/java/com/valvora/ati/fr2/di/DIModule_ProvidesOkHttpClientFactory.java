package com.valvora.ati.fr2.di;

import okhttp3.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Returns the module's OkHttpClient. There is no caching here, so every get() calls the module again.
 */
public final class DIModule_ProvidesOkHttpClientFactory implements Factory<OkHttpClient> {
  private final DIModule module;

  public DIModule_ProvidesOkHttpClientFactory(DIModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return Preconditions.checkNotNull(
        module.providesOkHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_ProvidesOkHttpClientFactory create(DIModule module) {
    return new DIModule_ProvidesOkHttpClientFactory(module);
  }
}
