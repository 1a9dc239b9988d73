/*
 * Dagger factory that makes ProjectViewModelFactory from a provider of the ViewModel provider map.
 */
package com.valvora.ati.fr2.helpers;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

/**
 * Builds ProjectViewModelFactory from the map of ViewModel providers.
 */
public final class ProjectViewModelFactory_Factory implements Factory<ProjectViewModelFactory> {
  /**
   * Held as a Provider, so the map is obtained only when get() runs.
   */
  private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider;

  public ProjectViewModelFactory_Factory(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
    this.creatorsProvider = creatorsProvider;
  }

  @Override
  public ProjectViewModelFactory get() {
    // Each get() reads the map provider and builds a new ProjectViewModelFactory; this class keeps
    // no instance between calls.
    return new ProjectViewModelFactory(creatorsProvider.get());
  }

  public static ProjectViewModelFactory_Factory create(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
    return new ProjectViewModelFactory_Factory(creatorsProvider);
  }
}
