package com.valvora.ati.fr2.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Returns the module's Gson. There is no caching here, so every get() calls the module again.
 */
public final class DIModule_ProvideGsonFactory implements Factory<Gson> {
  private final DIModule module;

  public DIModule_ProvideGsonFactory(DIModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return Preconditions.checkNotNull(
        module.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_ProvideGsonFactory create(DIModule module) {
    return new DIModule_ProvideGsonFactory(module);
  }
}
