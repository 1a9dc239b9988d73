/*
 * Supplies a ResultsDao to the object graph: get() pulls an AppDatabase from the injected provider
 * and passes it to the module's provideResultsDao, and Preconditions.checkNotNull throws a
 * NullPointerException carrying the given message if the module returns null.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.data.dao.ResultsDao;
import com.valvora.ati.fr2.database.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DIModule_ProvideResultsDaoFactory implements Factory<ResultsDao> {
  private final DIModule module;

  private final Provider<AppDatabase> appDatabaseProvider;

  public DIModule_ProvideResultsDaoFactory(DIModule module,
      Provider<AppDatabase> appDatabaseProvider) {
    this.module = module;
    this.appDatabaseProvider = appDatabaseProvider;
  }

  @Override
  public ResultsDao get() {
    // The database provider is asked again on each call; in DaggerDIComponent it is wrapped in
    // DoubleCheck, so every call receives the same AppDatabase.
    return Preconditions.checkNotNull(module.provideResultsDao(appDatabaseProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_ProvideResultsDaoFactory create(DIModule module,
      Provider<AppDatabase> appDatabaseProvider) {
    return new DIModule_ProvideResultsDaoFactory(module, appDatabaseProvider);
  }

  /**
   * Static path for a caller that already holds the module and a database; it skips the Provider
   * lookup but applies the same null check.
   */
  public static ResultsDao proxyProvideResultsDao(DIModule instance, AppDatabase db) {
    return Preconditions.checkNotNull(instance.provideResultsDao(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
