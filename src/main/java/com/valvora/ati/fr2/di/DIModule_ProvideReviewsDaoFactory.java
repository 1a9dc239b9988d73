/*
 * Supplies a ReviewDao to the object graph: get() pulls an AppDatabase from the injected provider
 * and passes it to the module's provideReviewsDao, and checkNotNull throws a NullPointerException
 * with the given message if the module returns null.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.data.dao.ReviewDao;
import com.valvora.ati.fr2.database.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DIModule_ProvideReviewsDaoFactory implements Factory<ReviewDao> {
  private final DIModule module;

  private final Provider<AppDatabase> appDatabaseProvider;

  public DIModule_ProvideReviewsDaoFactory(DIModule module,
      Provider<AppDatabase> appDatabaseProvider) {
    this.module = module;
    this.appDatabaseProvider = appDatabaseProvider;
  }

  @Override
  public ReviewDao get() {
    // In DaggerDIComponent the database provider is the same DoubleCheck-wrapped one the
    // ResultsDao factory uses, so both DAOs come from one AppDatabase.
    return Preconditions.checkNotNull(module.provideReviewsDao(appDatabaseProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_ProvideReviewsDaoFactory create(DIModule module,
      Provider<AppDatabase> appDatabaseProvider) {
    return new DIModule_ProvideReviewsDaoFactory(module, appDatabaseProvider);
  }

  /**
   * Static path taking the module and database directly, with the same null check as get().
   */
  public static ReviewDao proxyProvideReviewsDao(DIModule instance, AppDatabase db) {
    return Preconditions.checkNotNull(instance.provideReviewsDao(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
