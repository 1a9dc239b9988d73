/*
 * Wraps DIModule.getQuizRepository as a Dagger Factory that needs only the module. Every get()
 * goes back to the module, which builds a new QuizRepository each time, so the factory by itself
 * never shares one. A null return becomes a NullPointerException with the message.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.repository.QuizRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DIModule_GetQuizRepositoryFactory implements Factory<QuizRepository> {
  private final DIModule module;

  public DIModule_GetQuizRepositoryFactory(DIModule module) {
    this.module = module;
  }

  @Override
  public QuizRepository get() {
    return Preconditions.checkNotNull(
        module.getQuizRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_GetQuizRepositoryFactory create(DIModule module) {
    return new DIModule_GetQuizRepositoryFactory(module);
  }

  public static QuizRepository proxyGetQuizRepository(DIModule instance) {
    return Preconditions.checkNotNull(instance.getQuizRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
