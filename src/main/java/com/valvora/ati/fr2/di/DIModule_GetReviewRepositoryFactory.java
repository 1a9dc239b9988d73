/*
 * Wraps DIModule.getReviewRepository as a Dagger Factory that depends only on the module. Each
 * get() goes back to the module, which constructs a new ReviewRepository every time, so the
 * factory by itself does not share one instance. A null result becomes a NullPointerException with
 * the message.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.repository.ReviewRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DIModule_GetReviewRepositoryFactory implements Factory<ReviewRepository> {
  private final DIModule module;

  public DIModule_GetReviewRepositoryFactory(DIModule module) {
    this.module = module;
  }

  @Override
  public ReviewRepository get() {
    return Preconditions.checkNotNull(
        module.getReviewRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_GetReviewRepositoryFactory create(DIModule module) {
    return new DIModule_GetReviewRepositoryFactory(module);
  }

  public static ReviewRepository proxyGetReviewRepository(DIModule instance) {
    return Preconditions.checkNotNull(instance.getReviewRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
