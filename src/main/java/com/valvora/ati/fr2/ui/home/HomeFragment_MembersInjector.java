/*
 * Fills HomeFragment's viewModelFactory field through Dagger: the provider is held at
 * construction, and injectMembers takes a value from it and hands it to the static setter, which
 * can also be called directly with a ready instance.
 */
package com.valvora.ati.fr2.ui.home;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class HomeFragment_MembersInjector implements MembersInjector<HomeFragment> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public HomeFragment_MembersInjector(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<HomeFragment> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new HomeFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(HomeFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  // Writes the field directly, so it must stay accessible from this package for the assignment to
  // compile.
  public static void injectViewModelFactory(HomeFragment instance,
      ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
