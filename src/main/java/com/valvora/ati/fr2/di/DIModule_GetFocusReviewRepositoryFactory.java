/*
 * Wraps DIModule.getFocusReviewRepository as a Dagger Factory that needs nothing but the module.
 * Each get() calls the module again, and the module builds a new FocusReviewRepository on every
 * call, so this factory alone never hands out a shared instance. A null result becomes a
 * NullPointerException with the message.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.repository.FocusReviewRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DIModule_GetFocusReviewRepositoryFactory implements Factory<FocusReviewRepository> {
  private final DIModule module;

  public DIModule_GetFocusReviewRepositoryFactory(DIModule module) {
    this.module = module;
  }

  @Override
  public FocusReviewRepository get() {
    return Preconditions.checkNotNull(
        module.getFocusReviewRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_GetFocusReviewRepositoryFactory create(DIModule module) {
    return new DIModule_GetFocusReviewRepositoryFactory(module);
  }

  public static FocusReviewRepository proxyGetFocusReviewRepository(DIModule instance) {
    return Preconditions.checkNotNull(
        instance.getFocusReviewRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
