/*
 * Wraps DIModule.getLoginApi as a Dagger Factory. Every get() fetches a Retrofit from the provider
 * and asks the module for a LoginApi again, so repeated calls are not cached here. A null becomes
 * a NullPointerException with the message. create wires a module to a provider, and the static
 * proxy does the same checked call with a Retrofit supplied directly.
 */
package com.valvora.ati.fr2.di;

import com.valvora.ati.fr2.data.remote.LoginApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DIModule_GetLoginApiFactory implements Factory<LoginApi> {
  private final DIModule module;

  private final Provider<Retrofit> retrofitProvider;

  public DIModule_GetLoginApiFactory(DIModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LoginApi get() {
    return Preconditions.checkNotNull(module.getLoginApi(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DIModule_GetLoginApiFactory create(DIModule module,
      Provider<Retrofit> retrofitProvider) {
    return new DIModule_GetLoginApiFactory(module, retrofitProvider);
  }

  public static LoginApi proxyGetLoginApi(DIModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(instance.getLoginApi(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
