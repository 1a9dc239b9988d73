/*
 * Wraps DIModule.getResultsRepository as a Dagger Factory whose only input is the module. Each
 * get() calls the module, which builds a new ResultsRepository on every call, so this factory
 * alone never returns a shared instance. A null result raises a NullPointerException with the
 * message.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.repository.ResultsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DIModule_GetResultsRepositoryFactory implements Factory<ResultsRepository> {
  private final DIModule module;

  public DIModule_GetResultsRepositoryFactory(DIModule module) {
    this.module = module;
  }

  @Override
  public ResultsRepository get() {
    return Preconditions.checkNotNull(
        module.getResultsRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_GetResultsRepositoryFactory create(DIModule module) {
    return new DIModule_GetResultsRepositoryFactory(module);
  }

  public static ResultsRepository proxyGetResultsRepository(DIModule instance) {
    return Preconditions.checkNotNull(instance.getResultsRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
