/*
 * Sets the viewModelFactory field of a ContentsFragment. Each injectMembers call takes one
 * ProjectViewModelFactory from the provider and passes it to the static injectViewModelFactory,
 * which assigns the field directly. The assignment has to happen before ContentsFragment.onCreate
 * reads the field to obtain its ReviewViewModel.
 */
package com.valvora.ati.fr2.ui.review.contents;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ContentsFragment_MembersInjector implements MembersInjector<ContentsFragment> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public ContentsFragment_MembersInjector(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ContentsFragment> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new ContentsFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ContentsFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ContentsFragment instance,
      ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
