/*
 * Fills the viewModelFactory field of a ReviewOptionsActivity from a Provider. create wraps the
 * provider in an injector. Each injectMembers call asks the provider for one
 * ProjectViewModelFactory and hands it to the static injectViewModelFactory. That method writes
 * the field directly, so the field has to stay reachable from this package and the instance must
 * be non-null.
 */
package com.valvora.ati.fr2.ui.review;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReviewOptionsActivity_MembersInjector implements MembersInjector<ReviewOptionsActivity> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public ReviewOptionsActivity_MembersInjector(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ReviewOptionsActivity> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new ReviewOptionsActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ReviewOptionsActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ReviewOptionsActivity instance,
      ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
