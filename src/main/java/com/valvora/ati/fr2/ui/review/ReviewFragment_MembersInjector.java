/*
 * Sets the ReviewFragment's viewModelFactory field from a Provider: create wraps the provider, and
 * injectMembers asks it for a factory on each call and assigns it through the static helper.
 */
package com.valvora.ati.fr2.ui.review;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReviewFragment_MembersInjector implements MembersInjector<ReviewFragment> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public ReviewFragment_MembersInjector(Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ReviewFragment> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new ReviewFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ReviewFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ReviewFragment instance,
      ProjectViewModelFactory viewModelFactory) {
    // Writes the field directly, so the field must stay non-private for this assignment to
    // compile.
    instance.viewModelFactory = viewModelFactory;
  }
}
