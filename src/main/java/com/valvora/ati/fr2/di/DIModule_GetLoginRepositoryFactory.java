/*
 * Wraps DIModule.getLoginRepository as a Dagger Factory that depends only on the module. Each
 * get() calls the module, which constructs a new LoginRepository every time, so this factory alone
 * does not share one instance. A null result raises a NullPointerException carrying the message.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.repository.LoginRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DIModule_GetLoginRepositoryFactory implements Factory<LoginRepository> {
  private final DIModule module;

  public DIModule_GetLoginRepositoryFactory(DIModule module) {
    this.module = module;
  }

  @Override
  public LoginRepository get() {
    return Preconditions.checkNotNull(
        module.getLoginRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_GetLoginRepositoryFactory create(DIModule module) {
    return new DIModule_GetLoginRepositoryFactory(module);
  }

  public static LoginRepository proxyGetLoginRepository(DIModule instance) {
    return Preconditions.checkNotNull(instance.getLoginRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
