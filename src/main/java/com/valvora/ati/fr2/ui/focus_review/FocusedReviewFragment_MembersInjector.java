/*
 * Sets FocusedReviewFragment's package-private viewModelFactory field from a Provider.
 * injectMembers asks the provider for a factory on each call and hands it to the static
 * injectViewModelFactory, which assigns the field directly; the fragment needs it set before
 * onCreate builds its view model.
 */
package com.valvora.ati.fr2.ui.focus_review;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FocusedReviewFragment_MembersInjector implements MembersInjector<FocusedReviewFragment> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public FocusedReviewFragment_MembersInjector(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<FocusedReviewFragment> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new FocusedReviewFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(FocusedReviewFragment instance) {
    // Each injection calls get() again, so whether instances are shared depends on the provider.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(
      FocusedReviewFragment instance, ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
