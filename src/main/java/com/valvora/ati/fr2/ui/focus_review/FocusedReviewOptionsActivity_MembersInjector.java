/*
 * Sets the viewModelFactory field of FocusedReviewOptionsActivity from a Provider. create and the
 * constructor only store the provider. injectMembers fetches a factory with get() when called and
 * passes it to the static injectViewModelFactory. That method writes the field directly and can
 * also be called on its own with a ready factory.
 */
package com.valvora.ati.fr2.ui.focus_review;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FocusedReviewOptionsActivity_MembersInjector implements MembersInjector<FocusedReviewOptionsActivity> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public FocusedReviewOptionsActivity_MembersInjector(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<FocusedReviewOptionsActivity> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new FocusedReviewOptionsActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(FocusedReviewOptionsActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(
      FocusedReviewOptionsActivity instance, ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
