/*
 * Wraps DIModule.provideAppDatabase as a Dagger Factory. Each get() takes the Application from its
 * provider and calls the module, which runs Room.databaseBuilder again, so two calls to get() on
 * this factory give two database objects over the same file. A null from the module becomes a
 * NullPointerException carrying the message. The static proxy makes the same checked call with an
 * Application passed directly.
 */
package com.valvora.ati.fr2.di;

import android.app.Application;

import com.valvora.ati.fr2.database.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DIModule_ProvideAppDatabaseFactory implements Factory<AppDatabase> {
  private final DIModule module;

  private final Provider<Application> applicationProvider;

  public DIModule_ProvideAppDatabaseFactory(DIModule module,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public AppDatabase get() {
    return Preconditions.checkNotNull(
        module.provideAppDatabase(applicationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_ProvideAppDatabaseFactory create(DIModule module,
      Provider<Application> applicationProvider) {
    return new DIModule_ProvideAppDatabaseFactory(module, applicationProvider);
  }

  public static AppDatabase proxyProvideAppDatabase(DIModule instance, Application application) {
    return Preconditions.checkNotNull(instance.provideAppDatabase(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
