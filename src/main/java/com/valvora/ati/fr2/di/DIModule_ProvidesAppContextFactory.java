package com.valvora.ati.fr2.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Returns the module's Application. There is no caching here, so every get() calls the module again.
 */
public final class DIModule_ProvidesAppContextFactory implements Factory<Application> {
  private final DIModule module;

  public DIModule_ProvidesAppContextFactory(DIModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return Preconditions.checkNotNull(
        module.providesAppContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_ProvidesAppContextFactory create(DIModule module) {
    return new DIModule_ProvidesAppContextFactory(module);
  }
}
